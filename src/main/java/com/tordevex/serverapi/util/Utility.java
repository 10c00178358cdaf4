package com.tordevex.serverapi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import java.util.Base64;

public class Utility {
	/**
	 * Splits str on any character of div, keeping empty first and last fields but collapsing runs
	 * of delimiters inside. Example: ",a,,b," with "," gives "", "a", "b", "".
	 */
	public static String[] split(String str, String div ) {
		String[] rtn = null;
		char pad = ' ';
		while (div.indexOf(pad) >= 0) pad++;//the padding must not be a delimiter, or it is lost with the outer characters
		// With a non-delimiter pad at each end there is always at least one token, so an empty str
		// still yields one empty field.
		str = pad + str + pad;
		if(str!= null) {
			StringTokenizer st = new StringTokenizer(str, div);
			rtn = new String[st.countTokens()];
			int i =0;
			while (st.hasMoreTokens()) {
				rtn[i] = st.nextToken();
				i++;
			}
		}
		// Strips the pad characters again. With a single token, both strips apply to the same
		// element.
		rtn[0] = rtn[0].substring(1);
		rtn[rtn.length-1] = rtn[rtn.length-1].substring(0, rtn[rtn.length-1].length()-1);
		return rtn;
	}
	
	/**
	 * Each entry name is the decimal position of its message. Entries may come in any order, and
	 * missing positions are dropped from the result.
	 */
	public static String[] unzip(String[] returnInfo){
               if(returnInfo[0].equals("RkZGRg==")){//If the status is the zip marker then we need to unzip the return message, if not do nothing and return the returnInfo by default
                        try{
                                byte[] source = Base64.getMimeDecoder().decode(returnInfo[1]);//decode the message
                                Vector pVector = new Vector();

                                //unzip the message
                                ZipInputStream in = new ZipInputStream(new CheckedInputStream(new ByteArrayInputStream(source), new Adler32()));//creates a new ZipInputStream

                                byte[] buf;
                                ZipEntry entry = in.getNextEntry();//go to the first entry in the archive
                                while(entry!= null){
                                        String name = entry.getName();//get the file name
                                        buf = new byte[1024];
                                        int readed = 0;
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        readed = in.read(buf);
                                        while (readed >= 0) {//read and write until the end of the file
                                                baos.write(buf, 0, readed);
                                                readed = in.read(buf);
                                        }
                                        buf = baos.toByteArray();
                                        // A name that is not a decimal number throws
                                        // NumberFormatException, which is not wrapped like the
                                        // IOException below.
                                        int index = Integer.parseInt(name);
                                        if(index < 0 || index >= source.length){//an archive of source.length bytes cannot hold more entries than that
                                                throw new ZipException("Invalid entry index: " + name);
                                        }
                                        if(pVector.size() <= index){//grow the Vector if the index is out of range
                                                // Grows by at least 10 slots. Slots that stay
                                                // unfilled remain null and are removed by
                                                // byteToString.
                                                pVector.setSize(Math.max(pVector.size() + 10, index + 1));
                                        }
                                        pVector.set(index, buf);//put the buffer into the Vector in the correct index

                                        entry = in.getNextEntry();
                                }
                                byte[][] result = new byte[pVector.size()][];//new array of type byte
                                pVector.toArray(result);
                                return byteToString(result);//returns the String array
                        }catch(IOException e){
                                throw new UncheckedIOException(e);
                        }
               }
               return returnInfo;
        }



        /**
         * Skips null slots, so later strings move down and the result is shorter than source.
         */
        private static String[] byteToString(byte[][] source){
               if(source == null){
                        return new String[0];
               }
               String[] result = new String[source.length];
               int count = 0;
               for(int i = 0; i < source.length; i++){
                        if( source[i] != null){
                                result[count] = new String(source[i], StandardCharsets.UTF_8);
                                count++;
                        }
               }
               if(count != source.length){
                        String[] temp = new String[count];
                        System.arraycopy(result, 0, temp, 0, count);
                        return temp;
               }
               return result;
        }
}
