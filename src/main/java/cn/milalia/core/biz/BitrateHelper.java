/*
 * Maps a frame size level and a video quality level to an integer bitrate, cuts long text into
 * newline-ended chunks, and turns a byte array into hex text. The three static methods share no
 * state and do not call one another. The bitrate lookup uses only the two Recorder enums. The text
 * splitter pauses the calling thread between chunks and logs any failed pause through RecLogger.
 */
package cn.milalia.core.biz;

import cn.milalia.recorder.Recorder;

public class BitrateHelper {
   // Picks a base bitrate by quality and scales it by frame size level
   public static int CalculationBitrate(Recorder.LevelMaxFrameSize frameSize, Recorder.LevelVideoQuality quality) {
      // Each base value doubles the one before it, from 196608 (192 × 1024) to 12582912, so at a
      // fixed frame size each step up in quality doubles the result.
      int bitrate192K = 196608;
      int bitrate384K = 393216;
      int bitrate768K = 786432;
      int bitrate1536K = 1572864;
      int bitrate3M = 3145728;
      int bitrate6M = 6291456;
      int bitrate12M = 12582912;
      // Stays 0 and is returned only for a quality beyond the seven cases.
      int bitrate = 0;
      // The frame-size cases 1 to 13 take the levels by rising pixel count, and the quality cases
      // 1 to 7 take LEVEL_SUPER_LOW to LEVEL_SUPER_HIGH in their declared order. A null frameSize
      // or quality throws NullPointerException here.
      int qualityCase = quality.ordinal() + 1;
      // Starts at 1 and adds one for each level whose pixel count is strictly below the given one.
      // The smallest level therefore gets case 1, and levels with equal pixel counts share a case.
      int frameSizeCase = 1;
      for (Recorder.LevelMaxFrameSize level : Recorder.LevelMaxFrameSize.values()) {
         if (level.getPixels() < frameSize.getPixels()) {
            frameSizeCase++;
         }
      }
      // The scale grows with the frame size case: divide by 4, 3.6, 3.5, 3.2, 3, 2.6, 2.4, 2.2,
      // then ×1 twice, ×1.5, ×2 and ×2.4. A larger frame therefore never gets a lower bitrate at
      // the same quality. The largest result, 12582912 × 2.4, still fits in an int.
      switch(frameSizeCase) {
      case 1:
         switch(qualityCase) {
         case 1:
            // Every base is a multiple of 4, so this division is exact: 196608 / 4 = 49152.
            return bitrate192K / 4;
         case 2:
            return bitrate384K / 4;
         case 3:
            return bitrate768K / 4;
         case 4:
            return bitrate1536K / 4;
         case 5:
            return bitrate3M / 4;
         case 6:
            return bitrate6M / 4;
         case 7:
            return bitrate12M / 4;
         }
         // Reached only when qualityCase is outside 1 to 7. Control leaves the outer switch and
         // reaches the final return.
         break;
      case 2:
         switch(qualityCase) {
         case 1:
            // The cast truncates the double quotient toward zero: 196608 / 3.6 = 54613.33 gives
            // 54613.
            return (int)((double)bitrate192K / 3.6D);
         case 2:
            return (int)((double)bitrate384K / 3.6D);
         case 3:
            return (int)((double)bitrate768K / 3.6D);
         case 4:
            return (int)((double)bitrate1536K / 3.6D);
         case 5:
            return (int)((double)bitrate3M / 3.6D);
         case 6:
            return (int)((double)bitrate6M / 3.6D);
         case 7:
            return (int)((double)bitrate12M / 3.6D);
         }
         break;
      case 3:
         switch(qualityCase) {
         case 1:
            return (int)((double)bitrate192K / 3.5D);
         case 2:
            return (int)((double)bitrate384K / 3.5D);
         case 3:
            return (int)((double)bitrate768K / 3.5D);
         case 4:
            return (int)((double)bitrate1536K / 3.5D);
         case 5:
            return (int)((double)bitrate3M / 3.5D);
         case 6:
            return (int)((double)bitrate6M / 3.5D);
         case 7:
            return (int)((double)bitrate12M / 3.5D);
         }
         break;
      case 4:
         switch(qualityCase) {
         case 1:
            return (int)((double)bitrate192K / 3.2D);
         case 2:
            return (int)((double)bitrate384K / 3.2D);
         case 3:
            return (int)((double)bitrate768K / 3.2D);
         case 4:
            return (int)((double)bitrate1536K / 3.2D);
         case 5:
            return (int)((double)bitrate3M / 3.2D);
         case 6:
            return (int)((double)bitrate6M / 3.2D);
         case 7:
            return (int)((double)bitrate12M / 3.2D);
         }
         break;
      case 5:
         switch(qualityCase) {
         case 1:
            // Each base is divisible by 3, so integer division loses nothing: 196608 / 3 = 65536.
            return bitrate192K / 3;
         case 2:
            return bitrate384K / 3;
         case 3:
            return bitrate768K / 3;
         case 4:
            return bitrate1536K / 3;
         case 5:
            return bitrate3M / 3;
         case 6:
            return bitrate6M / 3;
         case 7:
            return bitrate12M / 3;
         }
         break;
      case 6:
         switch(qualityCase) {
         case 1:
            return (int)((double)bitrate192K / 2.6D);
         case 2:
            return (int)((double)bitrate384K / 2.6D);
         case 3:
            return (int)((double)bitrate768K / 2.6D);
         case 4:
            return (int)((double)bitrate1536K / 2.6D);
         case 5:
            return (int)((double)bitrate3M / 2.6D);
         case 6:
            return (int)((double)bitrate6M / 2.6D);
         case 7:
            return (int)((double)bitrate12M / 2.6D);
         }
         break;
      case 7:
         switch(qualityCase) {
         case 1:
            return (int)((double)bitrate192K / 2.4D);
         case 2:
            return (int)((double)bitrate384K / 2.4D);
         case 3:
            return (int)((double)bitrate768K / 2.4D);
         case 4:
            return (int)((double)bitrate1536K / 2.4D);
         case 5:
            return (int)((double)bitrate3M / 2.4D);
         case 6:
            return (int)((double)bitrate6M / 2.4D);
         case 7:
            return (int)((double)bitrate12M / 2.4D);
         }
         break;
      case 8:
         switch(qualityCase) {
         case 1:
            return (int)((double)bitrate192K / 2.2D);
         case 2:
            return (int)((double)bitrate384K / 2.2D);
         case 3:
            return (int)((double)bitrate768K / 2.2D);
         case 4:
            return (int)((double)bitrate1536K / 2.2D);
         case 5:
            return (int)((double)bitrate3M / 2.2D);
         case 6:
            return (int)((double)bitrate6M / 2.2D);
         case 7:
            return (int)((double)bitrate12M / 2.2D);
         }
         break;
      case 9:
         switch(qualityCase) {
         case 1:
            // Cases 9 and 10 (1280x720 and 1280x768) both return the base unscaled.
            return bitrate192K;
         case 2:
            return bitrate384K;
         case 3:
            return bitrate768K;
         case 4:
            return bitrate1536K;
         case 5:
            return bitrate3M;
         case 6:
            return bitrate6M;
         case 7:
            return bitrate12M;
         }
         break;
      case 10:
         switch(qualityCase) {
         case 1:
            return bitrate192K;
         case 2:
            return bitrate384K;
         case 3:
            return bitrate768K;
         case 4:
            return bitrate1536K;
         case 5:
            return bitrate3M;
         case 6:
            return bitrate6M;
         case 7:
            return bitrate12M;
         }
         break;
      case 11:
         switch(qualityCase) {
         case 1:
            // 1.5 times any base is a whole number, for example 196608 × 1.5 = 294912, so the cast
            // drops nothing.
            return (int)((double)bitrate192K * 1.5D);
         case 2:
            return (int)((double)bitrate384K * 1.5D);
         case 3:
            return (int)((double)bitrate768K * 1.5D);
         case 4:
            return (int)((double)bitrate1536K * 1.5D);
         case 5:
            return (int)((double)bitrate3M * 1.5D);
         case 6:
            return (int)((double)bitrate6M * 1.5D);
         case 7:
            return (int)((double)bitrate12M * 1.5D);
         }
         break;
      case 12:
         switch(qualityCase) {
         case 1:
            return bitrate192K * 2;
         case 2:
            return bitrate384K * 2;
         case 3:
            return bitrate768K * 2;
         case 4:
            return bitrate1536K * 2;
         case 5:
            return bitrate3M * 2;
         case 6:
            return bitrate6M * 2;
         case 7:
            return bitrate12M * 2;
         }
         break;
      case 13:
         switch(qualityCase) {
         case 1:
            // 196608 × 2.4 = 471859.2 truncates to 471859. At quality case 7 the result is
            // 30198988.
            return (int)((double)bitrate192K * 2.4D);
         case 2:
            return (int)((double)bitrate384K * 2.4D);
         case 3:
            return (int)((double)bitrate768K * 2.4D);
         case 4:
            return (int)((double)bitrate1536K * 2.4D);
         case 5:
            return (int)((double)bitrate3M * 2.4D);
         case 6:
            return (int)((double)bitrate6M * 2.4D);
         case 7:
            return (int)((double)bitrate12M * 2.4D);
         }
         break;
      // Only a level beyond the thirteen cases lands here, with the same ×2 scaling as case 12.
      default:
         switch(qualityCase) {
         case 1:
            return bitrate192K * 2;
         case 2:
            return bitrate384K * 2;
         case 3:
            return bitrate768K * 2;
         case 4:
            return bitrate1536K * 2;
         case 5:
            return bitrate3M * 2;
         case 6:
            return bitrate6M * 2;
         case 7:
            return bitrate12M * 2;
         }
         break;
      }
      return bitrate;
   }

   // Breaks the text into chunks of 2000 characters, one per line
   public static String formatLongText(String text) {
      int start = 0;
      // Every chunk, including the last, is followed by a newline. For 4500 characters the chunks
      // are 2000, 2000 and 500, giving 4503 characters in all. Empty text gives an empty string,
      // and null throws NullPointerException at text.length().
      int chunkSize = 2000;
      StringBuilder builder = new StringBuilder();

      for(int offset = start; offset < text.length(); offset += chunkSize) {
         String chunk;
         // Once no more than 2000 characters remain from offset, substring(offset) takes the rest,
         // so the end index never passes the string length.
         if (text.length() <= offset + chunkSize) {
            chunk = text.substring(offset);
         } else {
            chunk = text.substring(offset, offset + chunkSize);
         }

         builder.append(chunk);
         builder.append("\n");

         try {
            // Blocks the caller for 50 ms per chunk, so the 4500-character example takes about 150
            // ms. A failed sleep is logged as a warning and the loop continues.
            Thread.sleep(50L);
         } catch (Exception e) {
            RecLogger.getLogger().w(e);
         }
      }

      return builder.toString();
   }

   public static final String ByteToString(byte[] bytes) {
      // Each byte becomes two uppercase hex digits, so the result is twice the array length; the
      // capacity passed in is only a starting size. An empty array gives an empty string.
      StringBuffer buffer = new StringBuffer(bytes.length);

      for(int i = 0; i < bytes.length; ++i) {
         // Masking with 255 maps the signed byte into 0 to 255, so -1 becomes 255 and prints as FF
         // rather than a sign-extended ffffffff.
         String hex = Integer.toHexString(bytes[i] & 255);
         // Values below 16 yield one digit, so a 0 is written first: 10 gives a, which becomes 0A.
         if (hex.length() < 2) {
            buffer.append(0);
         }

         buffer.append(hex.toUpperCase());
      }

      return buffer.toString();
   }
}
