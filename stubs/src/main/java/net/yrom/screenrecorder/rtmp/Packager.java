// Stand-in for the RTMP client library's packager, written from its caller RTMPServer: builds the
// H.264 decoder configuration record and fills FLV video/audio tag body headers.
package net.yrom.screenrecorder.rtmp;

import java.nio.ByteBuffer;

public class Packager {

    public static class H264Packager {

        /**
         * Reads, without moving the buffer's position, the SPS NAL from the position up to the
         * next start code (00 00 00 01 or 00 00 01) and the PPS NAL from after it up to the limit
         * or a further start code (x264 puts an SEI there), and returns an
         * AVCDecoderConfigurationRecord with one SPS, one PPS and 4-byte NALU lengths.
         */
        public static byte[] generateAVCDecoderConfigurationRecord(ByteBuffer spsPps) {
            int start = spsPps.position();
            int limit = spsPps.limit();
            int sc = findStartCode(spsPps, start, limit);
            if (sc < 0) {
                throw new IllegalArgumentException("no start code between SPS and PPS");
            }
            int spsEnd = nalEnd(spsPps, start, sc);
            int ppsStart = sc + 3;
            int next = findStartCode(spsPps, ppsStart, limit);
            int ppsEnd = next < 0 ? limit : nalEnd(spsPps, ppsStart, next);
            int spsLen = spsEnd - start;
            int ppsLen = ppsEnd - ppsStart;
            if (spsLen < 4 || ppsLen < 1 || spsLen > 0xFFFF || ppsLen > 0xFFFF) {
                throw new IllegalArgumentException("bad SPS/PPS lengths " + spsLen + "/" + ppsLen);
            }
            byte[] record = new byte[11 + spsLen + ppsLen];
            int p = 0;
            record[p++] = 1;                          // configurationVersion
            record[p++] = spsPps.get(start + 1);      // AVCProfileIndication
            record[p++] = spsPps.get(start + 2);      // profile_compatibility
            record[p++] = spsPps.get(start + 3);      // AVCLevelIndication
            record[p++] = (byte) 0xFF;                // reserved + lengthSizeMinusOne = 3
            record[p++] = (byte) 0xE1;                // reserved + numOfSequenceParameterSets = 1
            record[p++] = (byte) (spsLen >> 8);
            record[p++] = (byte) spsLen;
            for (int i = 0; i < spsLen; i++) {
                record[p++] = spsPps.get(start + i);
            }
            record[p++] = 1;                          // numOfPictureParameterSets
            record[p++] = (byte) (ppsLen >> 8);
            record[p++] = (byte) ppsLen;
            for (int i = 0; i < ppsLen; i++) {
                record[p++] = spsPps.get(ppsStart + i);
            }
            return record;
        }

        /** Index of the next 00 00 01 in [from, to), or -1. */
        private static int findStartCode(ByteBuffer b, int from, int to) {
            for (int i = from; i + 2 < to; i++) {
                if (b.get(i) == 0 && b.get(i + 1) == 0 && b.get(i + 2) == 1) {
                    return i;
                }
            }
            return -1;
        }

        /** End of the NAL before the 00 00 01 at sc, taking in the leading 00 of 00 00 00 01. */
        private static int nalEnd(ByteBuffer b, int nalStart, int sc) {
            return (sc > nalStart && b.get(sc - 1) == 0) ? sc - 1 : sc;
        }
    }

    public static class FLVPackager {

        /**
         * Writes the FLV video tag body header at pos: frame type/codec id (0x17 key, 0x27 inter,
         * AVC), AVCPacketType (0 sequence header, 1 NALU), composition time 0, and for a NALU the
         * 4-byte big-endian NALU length at pos + 5. A sequence header takes 5 bytes, a NALU 9.
         */
        public static void fillFlvVideoTag(byte[] dst, int pos, boolean isAVCSequenceHeader,
                                           boolean isIDR, int readDataLength) {
            dst[pos] = (byte) (isIDR ? 0x17 : 0x27);
            dst[pos + 1] = (byte) (isAVCSequenceHeader ? 0 : 1);
            dst[pos + 2] = 0;
            dst[pos + 3] = 0;
            dst[pos + 4] = 0;
            if (!isAVCSequenceHeader) {
                dst[pos + 5] = (byte) (readDataLength >>> 24);
                dst[pos + 6] = (byte) (readDataLength >>> 16);
                dst[pos + 7] = (byte) (readDataLength >>> 8);
                dst[pos + 8] = (byte) readDataLength;
            }
        }

        /**
         * Writes the 2-byte FLV audio tag body header at pos: 0xAF (AAC, 44 kHz, 16-bit, stereo,
         * as FLV requires for AAC) and AACPacketType (0 sequence header, 1 raw frame).
         */
        public static void fillFlvAudioTag(byte[] dst, int pos, boolean isAACSequenceHeader) {
            dst[pos] = (byte) 0xAF;
            dst[pos + 1] = (byte) (isAACSequenceHeader ? 0 : 1);
        }
    }
}
