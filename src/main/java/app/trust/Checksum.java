package app.trust;

import java.util.zip.CRC32;

/** CRC-32 checksum of certificate data. */
public class Checksum extends CRC32 {
}
