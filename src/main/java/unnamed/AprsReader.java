/*
 * Runs as a background thread that pulls bytes from one input stream, collects them into
 * newline-terminated lines and hands each line containing '>' to parseLine. parseLine splits a
 * line into source, path and information field, then dispatches on the first character of the
 * information field. Timed positions go to parsePosition, untimed ones to parsePositionNoTime, and
 * Mic-E packets to parseMicE, which reads latitude from the destination address. Each decoded
 * position is added to App.gpsSource as a PositionReport, and lines that fail to parse are logged
 * and dropped. The loop ends at end of stream, on a read error or after requestStop, and running
 * is then cleared.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receiver thread that reads an APRS text stream byte by byte, splits it into lines and turns
 * position reports into PositionReport entries on App.gpsSource.
 */
public final class AprsReader extends Thread
{
   private InputStream input;
   /**
    * Checked once per received byte, so a stop takes effect only when the blocking read returns
    * its next byte or fails.
    */
   private volatile boolean stopRequested = false;
   /**
    * Starts true and is cleared when a read fails or run returns, so other threads can poll
    * whether the receiver is still alive.
    */
   public volatile boolean running = true;
   
   public AprsReader (InputStream input)
   {
      this.input = input;
   }
   
   public final void requestStop ()
   {
      stopRequested = true;
   }
   
   public final void run ()
   {
      // run-loop of receiver thread
	   int Zeichen = 0;
	   String line = "";
	   Log.debug ("APRSReader started");
	   try
	   {
		   // The first byte is read before the loop so the loop condition can test for end of
		   // stream (-1) before anything is appended.
		   Zeichen = input.read();
	   }
	   catch (IOException e)
	   { Log.debug ("APRSReader: " + e.getMessage());
	   	running = false;
	   	requestStop();
	   }
	   
       // After a read error Zeichen keeps its last value, but requestStop has set stopRequested,
       // so the loop still exits.
       while (Zeichen != -1 && !stopRequested)
       {
           // Each byte value becomes one char, and the '\n' stays at the end of the line; a last
           // line with no '\n' before end of stream is never parsed.
           line += (char)Zeichen;
           if ((char) Zeichen=='\n') 
           {
        	   if (line.indexOf(">")!=-1) parseLine (line);
        	   line = "";
           }
           try { Zeichen = input.read();}
           	catch (IOException e)
           	{ Log.debug ("APRSReader: " + e.getMessage());
           	  running = false;
           	  requestStop();
           	}
       }
       running = false;
   }
   
   /**
    * A line with no ':' after '>' makes the substring calls throw; that exception is caught and
    * logged, so one bad line does not end the thread.
    */
   private void parseLine (String line)
   {
       String path;
       String info = "", dest = "", src = ""; 
       
       try // to parse line
       {
       // first rip header apart, in order: source path info
    	   if(line.indexOf(">") > 0) src = line.substring(0, line.indexOf(">"));
           // The path is the text between the first '>' and the first ':'; for example,
           // "SRC>DST,WIDE1-1:!..." gives src "SRC", path "DST,WIDE1-1" and dest "DST".
           path = line.substring(line.indexOf(">") + 1, line.indexOf(":"));
           if (line.indexOf(":") + 1 < line.length())
        	   info = line.substring(line.indexOf(":") + 1);
           // The destination is the path up to the first ','; a packet heard directly has no
           // ',' and its path is the destination.
           dest = path.indexOf(",") < 0 ? path : path.substring(0, path.indexOf(","));

           // dispatch on the data type identifier; text messages are not handled
           info.startsWith(":");

              // For '@' and '/' the seven characters after the type byte are a timestamp, so index
              // 8 is the first latitude character; a '/' or '\\' there marks a layout that
              // parsePosition does not read.
              if ((info.startsWith("@") || info.startsWith("/"))
           		   && (info.length()>8) && 
                   (info.charAt(8) != '\\')        && 
                   (info.charAt(8) != '/'))
                   parsePosition (src, info);

              // The same check applies to '!' and '=', which carry no timestamp, so the position
              // starts at index 1.
              if ((info.startsWith("!") || info.startsWith("="))
           		   && (info.length()>1) && 
                  (info.charAt(1) != '\\')        && 
                   (info.charAt(1) != '/'))
                   parsePositionNoTime (src, info);

           // Mic-E encoded position
           if (info.startsWith("`"))
         	  parseMicE(dest, 0, info, src);

           
       }
       catch (IndexOutOfBoundsException e) { Log.debug ("parse posreport, " + e.getMessage()); }
   }

   private static void parsePosition(String src, String info)
   {
        try // every possible error here is a parse error
        {
          String raw_datetime_zulu = info.substring(1, 8);
          String north = info.substring(8, 16);
          String east = info.substring(17, 26);
          String comment = info.substring(27);
          App.gpsSource.add (new PositionReport (src, CoordinateParser.parse(north.substring(0, 7), north.substring(7)), CoordinateParser.parse(east.substring(0, 8), east.substring(8)), raw_datetime_zulu, comment,0,0));
        }
        catch (Exception e) { Log.debug ("parse posreport, " + e.getMessage()); }
   }
      private static void parsePositionNoTime(String src, String info)
      {
           try
           {
             // Same columns shifted seven to the left because there is no timestamp; the time
             // passed on is empty.
             String north = info.substring(1, 9);
             String east = info.substring(10, 19);
             String comment = info.substring(20);
             App.gpsSource.add (new PositionReport (src,
         			    CoordinateParser.parse(north.substring(0, 7), north.substring(7)),
                       CoordinateParser.parse(east.substring(0, 8), east.substring(8)), "", comment,0,0));
           }
           catch (Exception e) { Log.debug ("parse posnotimereport, " + e.getMessage()); }
      }

   /**
    * tail is the offset of the type character in info (0 from parseLine). The method returns false
    * when the destination or the bytes after the type fail a range check; parseLine ignores the
    * result.
    */
   private boolean parseMicE(String to, int tail, String info, String src)
   {
       int i;
       double lat = 0.0, lon = 0.0;
       int north, wlonshift, wlong;
       int EoW;
       int thdg = -1, tspd = -1, alt = -1;
       int comment=-1;
       int n, d, m, h;

       // first pass over the digits, sorting out the easy formats
       if (to.length() < 6) return false; // 6 or at least 8 characters are valid
       // Seven characters would be a '-' with no SSID digit; lengths 8 and 9 are checked below.
       if ((to.length() == 7)) return false; // separator without SSID digit
       // is it a valid digit?
       
       boolean normal_pos = true;
       
       // If any of the first three characters lies in 'A'..'K', all three must come from '0'..'9'
       // or 'A'..'L'. Otherwise they must come from '0'..'9', 'L' or 'P'..'Z'.
       if ((to.charAt(0)>='A' && to.charAt(0)<= 'K')||
           (to.charAt(1)>='A' && to.charAt(1)<= 'K')||
           (to.charAt(2)>='A' && to.charAt(2)<= 'K')) normal_pos = true;
           else normal_pos = false;
       
       
       for (i = 0; i < 3; i++) {
    	   if (normal_pos) {
    	 	   if ((to.charAt(i) >= '0') && (to.charAt(i) <= 'L')) {
    	 		   if ((to.charAt(i) <= '9') || (to.charAt(i) >= 'A')) 
    	 			   continue;
    	 	   }
    	   } else {
    		   if ((to.charAt(i) >= '0') && (to.charAt(i) <= 'Z')) {
    			   if ((to.charAt(i) <= '9') || (to.charAt(i) >= 'L')) {
    				   if ((to.charAt(i) <= 'L') || (to.charAt(i) >= 'P')) 
    					   continue;
    			   }
    		   }
    	   }
           return false;
       }

       for (i = 3; i < 6; i++) {
           if (((to.charAt(i) >= '0') && (to.charAt(i) <= 'Z'))) {
               if (((to.charAt(i) <= '9') || (to.charAt(i) >= 'L'))) {
                   if (((to.charAt(i) <= 'L') || (to.charAt(i) >= 'P')))
                       continue;
               }
           }
           return false;
       }
       // An SSID suffix must be '-' followed by one or two digits.
       if (to.length() > 6) {
           if (to.charAt(6) != '-') return false;
           if ((to.charAt(7) < '0') || (to.charAt(7) > '9')) return false;
           if (to.length() == 9) {
               if ((to.charAt(8) < '0') || (to.charAt(8) > '9')) return false;
           }
       }
       // Degrees come from characters 0 and 1 and whole minutes from 2 and 3, using the low four
       // bits. For example, '3', '5', '1', 'U' give 35 + 15/60; 'U' decodes to 37 (digit 5 plus
       // flag 32), so the latitude is north.
       n = decodeMicEChar(to.charAt(0));
       d = decodeMicEChar(to.charAt(1));
       lat = ((n & 0xf) * 10) + (d & 0xf);
       m = decodeMicEChar(to.charAt(2));
       h = decodeMicEChar(to.charAt(3));
       north = (h >= 32) ? 1 : 0;
       lat += ((((m & 0xf) * 10) + (h & 0xf)) / 60.0);
       n = decodeMicEChar(to.charAt(4));
       // The flag on character 4 adds 100 to the longitude degrees, and the flag on character 5
       // makes the longitude negative.
       wlonshift = (n >= 32) ? 1 : 0;
       wlong = (n & 0xf) * 10;
       d = decodeMicEChar(to.charAt(5));
       EoW = (d >= 32) ? 1 : 0;
       wlong += (d & 0xf);
       // wlong holds hundredths of a minute here, so dividing by 6000 (60 × 100) converts them to
       // degrees; 50 adds about 0.00833.
       lat += (wlong / 6000.0);
       if (north == 0) lat *= -1.0;
       // Longitude degrees, minutes and hundredths are the three bytes after the type character,
       // each stored as value + 28.
       lon = (info.charAt(tail+1) - 28);
       m = (info.charAt(tail+2) - 28);
       h = (info.charAt(tail+3) - 28);
       if ((lon >= 0) && (lon <= 99) &&
           (m >= 0) && (m <= 99) &&
           (h >= 0) && (h <= 99)) {
           // A raw 92 with the offset flag becomes 192, then 192 - 190 gives 2; values 180..189
           // map to 100..109.
           if (wlonshift != 0) lon += 100;
           if (lon >= 190) lon -= 190; else
               if (lon >= 180) lon -= 80;
           // Minutes of 60 or more are reduced once, so 65 gives 5.
           if (m >= 60) m -= 60;
           lon += (m / 60.0);
           lon += (h / 6000.0);
           if (EoW != 0) lon *= -1.0;
           // head, speed, alt if present
           wlong = (info.charAt(tail+5) - 28);
           // Bytes 4 to 6 after the type hold speed and course as value + 28; any of them out of
           // range rejects the whole packet.
           if ((wlong < 0) || (wlong > (97 - 0))) return false;
           m = (info.charAt(tail+4) - 28);
           if ((m < 0) || (m > (99 - 0))) return false;
           // With byte values 5, 23 and 40, speed is 5*10 + 23/10 = 52 and course is (23 % 10)*100
           // + 40 = 340.
           int rawSpeed = ((m * 10) + (wlong / 10));
           h = (info.charAt(tail+6) - 28);
           if ((h < 0) || (h > (99 - 0))) return false;
           int rawCourse = ((wlong % 10) * 100) + h;
           // Speeds from 800 and courses from 400 are lowered by those amounts, so a raw speed of
           // 852 becomes 52.
           if (rawSpeed >= 800) rawSpeed -= 800;
           if (rawCourse >= 400) rawCourse -= 400;
           // speed and course are only taken with a known course
           if (rawCourse > 0) {
               thdg = rawCourse;
               tspd = rawSpeed;
           }
           // Bytes 7 and 8 after the type are skipped, so text starts at tail + 9; if info is
           // shorter, comment stays -1 and an empty comment is passed.
           if (info.length() >= tail+9) {
               comment = tail + 9;
               // altitude field: three base-91 digits before '}'
               int off = info.indexOf('}', comment);
               // Altitude is read only if '}' lies at least three characters into the text. Digits
               // 1, 18 and 81 give 8281 + 1638 + 81 = 10000, which is altitude 0; the result is
               // scaled by the metres-to-feet factor, and the comment then starts after '}'.
               if (off >= comment + 3) {
                   h = (info.charAt(off - 3) - 33);
                   m = (info.charAt(off - 2) - 33);
                   d = (info.charAt(off - 1) - 33);
                   alt = (int)((((h * 91 * 91) + (m * 91) + d) - 10000) * 3.28084);
                   comment = off + 1;
               }
           }
           Log.debug ("Mic-e: \nfrom=" + src + "\nlon=" + lon + "\nlat= " +lat + "\ncourse= " + thdg + "\nspeed= " + tspd + "\nalt= " + alt + "\ncomment= " + comment);
           // lat and lon are passed as millionths of a degree, and the comment as the text from its
           // offset in info on.
           App.gpsSource.add (new PositionReport (src,(int) (lat*1000000),(int) (lon*1000000), "", comment < 0 ? "" : info.substring(comment), tspd,thdg));
           return true;
       }
       return false;
   }

   /**
    * Maps a destination character to a digit in the low four bits, adding 32 for the flagged
    * forms. For example, '5' gives 5, 'A' gives 16, 'P' gives 32 and 'U' gives 37.
    */
   private static int decodeMicEChar(int c)
   {
       int ret;
       
         ret = (int)c;
         ret -= '0';
         if (ret == 28) ret = 10;
         
         // 'A'..'K' are 17..27 above '0' and move down one to 16..26, so 'A' lands on digit 0 of
         // the 16 block.
         if ((ret > 16) && (ret <= 27)) --ret;
         // A low digit of 10 (from 'K', 'L' or 'Z') is cleared, leaving only the upper bits.
         if ((ret & 0xf ) == 10) ret &= 0xf0;

         return ret;
   }
   
}
