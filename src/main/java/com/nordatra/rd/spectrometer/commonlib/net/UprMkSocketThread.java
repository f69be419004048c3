/*
 * Runs one command exchange with an MK350 device over a pair of byte streams. run() has the
 * subclass open the socket and fill the shared static streams, then runloop() sends fixed 88-byte
 * request frames, polls for replies of set lengths with resend-and-retry, and decodes them. STATUS
 * stops after the status reply; other commands also wait for a completion reply, and only MEASURE
 * then fetches the result block and the raw spectrum and writes them to wifiSD.XLS. Whatever
 * happens, run() then sends a close frame, closes and clears both streams, calls closeSocket() and
 * reports to the handle.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.content.Context;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Runs a single MK350 command (status, dark or measure) over the socket
 * streams opened by {@link #createSocket()}.
 */
public abstract class UprMkSocketThread implements Runnable
{
	static final boolean DEBUG = false;
	/**
	 * A wait loop throws once retryCount passes this value, so each reply gets up to 21 attempts
	 * of at least CHECK_INTERVAL ms before the run fails.
	 */
	static final int MAX_RETRY_COUNT=20 ; 
	/**
	 * Pause in milliseconds between a write and the next read, and between retries.
	 */
	private static int CHECK_INTERVAL = 100;

	UprMKSocketClient.COMMAND cmd;
	final UprTelnetClient.TelnetStateHandle hdle;
	final Context context;

	final boolean passive;

	/**
	 * Static, so every instance shares one pair of streams; createSocket() must assign both before
	 * runloop() uses them, and run() sets them back to null when it finishes.
	 */
	static InputStream	bis;
	static OutputStream bos;

	/**
	 * Stays null on success; run() sets it to "Exception" when createSocket() or runloop() throws,
	 * and passes it to commandDone.
	 */
	String err=null;

	public UprMkSocketThread(Context context, final UprTelnetClient.TelnetStateHandle hdle, UprMKSocketClient.COMMAND cmd, boolean passive , String app)
	{
		this.cmd=cmd;
		this.hdle=hdle;
		this.context=context ; 
		this.passive=passive ; 
		this.app=app ; 
	}
	
	abstract public void createSocket() throws Exception;
	abstract public void closeSocket();

	String app ; 

	@Override
	public void run() {
		Long sss = System.currentTimeMillis();
		String resultFile=null;
		try{
			// If this throws, resultFile is still null, so the handle gets an error with no result
			// file.
			createSocket();

			if (cmd == UprMKSocketClient.COMMAND.STATUS) {
				resultFile="statusack.cfg";
			}
			else if (cmd == UprMKSocketClient.COMMAND.MEASURE) {
				resultFile="wifiSD.XLS";
			}

			// A failure in here leaves resultFile set but err non-null, so the handle must check
			// err before reading the file.
			runloop(); 
		}catch (Exception e){
			e.printStackTrace();
			err="Exception";
		}finally{
			Log.v("Bingo", " triggerMKSocketCommand final!!!! ");

			try{
				if(bos!= null) {
					// The close frame goes out even after a failure, as long as an output stream
					// was opened.
					Thread.sleep(CHECK_INTERVAL);
					Log.v("Bingo", " createClose!! ");
					bos.write(payloadClose()); 
	  				bos.flush();
					Log.v("Bingo", " createCloseDone!! ");
					bos.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			bos=null ; 

			try{
				if(bis!= null){
					bis.close(); 
				}
			}catch (IOException e){
				e.printStackTrace(); 
			}
			bis=null;  

			closeSocket();
        }

		Log.v("Bingo", " triggerMKSocketCommand End " + (System.currentTimeMillis()-sss));
    	// DARK leaves resultFile null, since only STATUS and MEASURE name a file.
    	hdle.commandDone(err ,resultFile);
	}

	void runloop()throws IOException,Exception
	{
	 		byte[] buf = new byte[2048];
			byte[] buf2 = new byte[2048];
			int rl = 0;
			int retryCount=0; 
			int r2 ; 
			float startWL=380 ; 
			String optName="NA"; 

			if(passive){
				// wait for the device greeting
			   	while ( 0 < (rl = bis.read(buf))){
					String tmpText = new String(buf, 0, rl, "utf8");
					Log.v("Bingo", "buf1:["+rl+"]" + tmpText);
					if(tmpText.indexOf("*HELLO*")>-1){
						Thread.sleep(CHECK_INTERVAL*2);
						break;
					}
				}
			}

			bos.write(payloadGetStatus());
			bos.flush();
			Thread.sleep(CHECK_INTERVAL);

			//Get Status
			retryCount=0;
			while(true){

				if (retryCount > MAX_RETRY_COUNT){
					throw new IOException();
				}

				try{
					// No bytes waiting is turned into an IOException so that the catch below
					// resends the request and counts a retry.
					if(bis.available()<=0){
						throw new IOException();
					}

					else{
						rl = bis.read(buf);

						// Only an 80-byte reply is accepted, because parseGetStatusResult reads up
						// to byte 59. A read of any other length counts as a retry without a
						// resend.
						if(rl==80){
							break;
						}
						
						retryCount++;
					}
				}catch (IOException e){
					Log.e("Bingo","IOException read timeout! resend");
					bos.write(payloadGetStatus());
					bos.flush();

					Thread.sleep(CHECK_INTERVAL);
					retryCount++;
				}
			}

			// The status reply yields the start wavelength and an optical name; both are later
			// copied into the measurement log.
			startWL = parseGetStatusResult(context,buf);
			optName = parseGetStatusResultOpt(buf);
			
			Thread.sleep(CHECK_INTERVAL);

			if (cmd == UprMKSocketClient.COMMAND.STATUS) {
		    	return ; 
			}
			else if (cmd == UprMKSocketClient.COMMAND.DARK) {
				bos.write(payloadDark());  
			}
			else if (cmd == UprMKSocketClient.COMMAND.MEASURE) {
				bos.write(payloadMeasure());  
			}

			bos.flush();
			Thread.sleep(CHECK_INTERVAL);
			bos.write(payloadGetStatusResult());
			bos.flush();

			Thread.sleep(CHECK_INTERVAL);
			r2 = -1 ; 
			retryCount=0;
			while(true){
				if (retryCount > MAX_RETRY_COUNT){
					throw new IOException();
				}

				try{
					if(bis.available()<=0){
						throw new IOException();
					}else{
						r2 = bis.read(buf2);
					}
				}catch (IOException e){
					bos.write(payloadGetStatusResult()); //resend ! 
					bos.flush();
					Thread.sleep(CHECK_INTERVAL);
					retryCount++;
					continue;
				}

				// A completion reply is 11 or 12 bytes. The command is done when byte 4, taken as
				// signed, is zero or negative and byte 5 is 0x80. A positive byte 4 triggers a
				// resend, and any other length just counts a retry.
				if(r2 > 10 && r2<13) {
					if(r2 >= 0 && buf2[4] <= 0x0) {
						if((buf2[5]&0xff) == 0x80) {
							break; 
						}
						retryCount++;
					}else{
						bos.write(payloadGetStatusResult());
						bos.flush();
						Thread.sleep(CHECK_INTERVAL);
						retryCount++;
					}
				}else{
					new String(buf2, 0, r2, "utf8");
					retryCount++;
				}
			}

			if(cmd != UprMKSocketClient.COMMAND.MEASURE) {
		    	return ;
			}

			MK350SLog log = new MK350SLog();
			{
				log.modelName=app;
				log.startWL=(int)startWL ; 
				log.optNo=optName ; 
				// Calendar.MONTH counts from zero, hence the +1 in the format below.
				Calendar c = Calendar.getInstance();

				log.mtime=String.format(Locale.getDefault(),"%4d/%02d/%02d_%02d:%02d:%02d",
	                        c.get(Calendar.YEAR),
	                        c.get(Calendar.MONTH) + 1,
	                        c.get(Calendar.DAY_OF_MONTH),
	                        c.get(Calendar.HOUR_OF_DAY),
	                        c.get(Calendar.MINUTE),
	                        c.get(Calendar.SECOND));
			}

			Thread.sleep(CHECK_INTERVAL);
			bos.write(payloadGetMeasureResult());
			bos.flush();
			Thread.sleep(CHECK_INTERVAL);
			int r3 = -1 ; 
			retryCount=0;
			while(true){
				if (retryCount > MAX_RETRY_COUNT){
					throw new IOException();
				}

				try{
					if(bis.available()<=0){
						throw new IOException();
					}
					
					r3 = bis.read(buf2);
					
					// 164 bytes is exactly what parseMeasurementResult consumes: 28 bytes of
					// leading fields, 15 CRI values up to byte 88, then 19 more four-byte fields
					// ending at 164.
					if(r3==164){
						break ; 
					}

					retryCount++;
				}catch (IOException e){
					bos.write(payloadGetMeasureResult());
					bos.flush();
					Thread.sleep(CHECK_INTERVAL);
					retryCount++;
				}
			}
			//parse
			parseMeasurementResult(log,buf2);

			bos.write(payloadMeasureResult0());
			bos.flush();

			Thread.sleep(CHECK_INTERVAL);
			int readOffest = 0;
			// 1620 bytes is the 16-byte header plus 401 four-byte samples read by
			// parseMeasurementRaw.
			int readTotal=1620;
			ByteArrayBuffer b = new ByteArrayBuffer(readTotal);
			retryCount=0;
			while(true){
				if (retryCount > MAX_RETRY_COUNT){
					throw new IOException();
				}

				try{
					if(bis.available()<=0){
						throw new IOException();
					}
					
					r2 = bis.read(buf2);
				}catch (IOException e){
					// Asked again only while nothing has come: the rest of a block already begun
					// is still on its way.
					if(readOffest==0){
						bos.write(payloadMeasureResult0());
						bos.flush();
					}
					Thread.sleep(CHECK_INTERVAL);
					retryCount++;
					continue ; 
				}

				// Chunks are summed across reads, and the block is parsed only when the running
				// total hits 1620 exactly; each read, whole or partial, also counts a retry.
				readOffest+=r2 ; 

				b.append(buf2, 0, r2);

				if(readOffest==readTotal){
					parseMeasurementRaw(log, b.toByteArray(),startWL);
		            log.writeFile(new File(UprTelnetClient.getDocumentDir(context),"wifiSD.XLS"));
					return ; 
				}
				retryCount++;
			}
	}

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Builds an int from size bytes in little-endian order, starting at offset. For example, bytes
	 * 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
	 */
	public static int readBytes(byte[] buf, int offset, int size)
	{											 
		int rs=0;
		for(int i=0;i<size;i++){
			rs |= (((buf[offset+i]&0xFF)<<(8*i))); 
		}
		return rs;
	}

	protected static String parseGetStatusResultOpt(byte[] buf){
		return new String(buf,40,20).trim();
	}
	
	/**
	 * Decodes little-endian floats at bytes 4, 8, 12 and 16 and a 20-byte trimmed string at byte
	 * 40, and logs them. It then writes bytes 20–23, 28–31 and 40–48 of the reply into
	 * statusack.cfg. A missing directory is only logged, and the start wavelength is still
	 * returned.
	 */
	protected static float parseGetStatusResult(Context c,byte[] buf){
		int word0 = (0xFF&buf[1])<<8 | (0xFF&buf[0])<<0;
		int word1 = (0xFF&buf[3])<<8 | (0xFF&buf[2])<<0;
		float num = Float.intBitsToFloat( (0xFF&buf[7])<<24 | (0xFF&buf[6])<<16 | (0xFF&buf[5])<<8 | (0xFF&buf[4])<<0 );
		float startWL = Float.intBitsToFloat( (0xFF&buf[11])<<24 | (0xFF&buf[10])<<16 | (0xFF&buf[9])<<8 | (0xFF&buf[8])<<0 );
		float endWL = Float.intBitsToFloat( (0xFF&buf[15])<<24 | (0xFF&buf[14])<<16 | (0xFF&buf[13])<<8 | (0xFF&buf[12])<<0 );
		float gap = Float.intBitsToFloat( (0xFF&buf[19])<<24 | (0xFF&buf[18])<<16 | (0xFF&buf[17])<<8 | (0xFF&buf[16])<<0 );
		String optSN = new String(buf,40,20).trim();

		Log.e("Bingo","SPCPara_GETSPDInfo !!!!"+
							num+"/"+startWL+"/"+endWL+"/"+gap + "/" + optSN);
		File statusack_cfg=new File(UprTelnetClient.getDocumentDir(c),"statusack.cfg");

		PrintStream sout;
		try {
			sout = new PrintStream(statusack_cfg);

			sout.write(buf,16+4,4);
			sout.write(buf,16+12,4);
			sout.write(buf,40,9);
			sout.flush();
			sout.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		return startWL;		
	}

	/**
	 * Reads an int at bytes 4–7 and floats at 8–11 and 12–15 of the 1620-byte block. Every sample
	 * from byte 16 on is a little-endian float, stored as text in log.rawNM.
	 */
	protected static void parseMeasurementRaw(MK350SLog log, byte[] buf,float startWL)
	{
		int exp = (0xFF&buf[7])<<24 | (0xFF&buf[6])<<16 | (0xFF&buf[5])<<8 | (0xFF&buf[4])<<0;
		float normal = Float.intBitsToFloat( (0xFF&buf[11])<<24 | (0xFF&buf[10])<<16 | (0xFF&buf[9])<<8 | (0xFF&buf[8])<<0 );
		float lambdaP = Float.intBitsToFloat( (0xFF&buf[15])<<24 | (0xFF&buf[14])<<16 | (0xFF&buf[13])<<8 | (0xFF&buf[12])<<0 );

		log.expTime=exp;
		log.normal=normal ; 
		// Truncated to an int; parseMeasurementResult sets lambdaP from its own block as well, and
		// the later call wins.
		log.lambdaP=(int)lambdaP ;

		// 401 spectral samples follow the 16-byte header
		int offset=0 ; 
		for(int i=0;i<401;++i){
			int rv = (0xFF&buf[offset+(16)+3])<<24 | (0xFF&buf[offset+(16)+2])<<16 | (0xFF&buf[offset+(16)+1])<<8 | (0xFF&buf[offset+(16)+0])<<0;
			log.rawNM.add(""+Float.intBitsToFloat( rv ));
			offset+=4;
		}
	}
	
	protected static void parseMeasurementResult(MK350SLog log, byte[] buf)
	{
		int word0 = (0xFF&buf[1])<<8 | (0xFF&buf[0])<<0;

		log.x = Float.intBitsToFloat( (0xFF&buf[7])<<24 | (0xFF&buf[6])<<16 | (0xFF&buf[5])<<8 | (0xFF&buf[4])<<0 ); 
		log.y = Float.intBitsToFloat( (0xFF&buf[11])<<24 | (0xFF&buf[10])<<16 | (0xFF&buf[9])<<8 | (0xFF&buf[8])<<0 );
		log.up = Float.intBitsToFloat( (0xFF&buf[15])<<24 | (0xFF&buf[14])<<16 | (0xFF&buf[13])<<8 | (0xFF&buf[12])<<0 );
		log.vp = Float.intBitsToFloat( (0xFF&buf[19])<<24 | (0xFF&buf[18])<<16 | (0xFF&buf[17])<<8 | (0xFF&buf[16])<<0 );
		// Read as a raw integer, not as float bits, unlike the fields around it.
		log.cct = (0xFF&buf[23])<<24 | (0xFF&buf[22])<<16 | (0xFF&buf[21])<<8 | (0xFF&buf[20])<<0;

		log.cri = Float.intBitsToFloat( (0xFF&buf[27])<<24 | (0xFF&buf[26])<<16 | (0xFF&buf[25])<<8 | (0xFF&buf[24])<<0 );
		int offset = 28 ; 

		// Indexes 1 to 15 are passed to setCRI, taken from bytes 28 to 87.
		for(int i=0;i<15;++i){
			int rr = (0xFF&buf[offset+3])<<24 | (0xFF&buf[offset+2])<<16 | (0xFF&buf[offset+1])<<8 | (0xFF&buf[offset+0])<<0;
			log.setCRI(i+1,Float.intBitsToFloat(rr));
			offset+=4 ; 
		}

		{
			log.lux = (0xFF&buf[offset+3])<<24 | (0xFF&buf[offset+2])<<16 | (0xFF&buf[offset+1])<<8 | (0xFF&buf[offset+0])<<0; 

			// a too large integer value means the field holds float bits
			if (log.lux > 900000.f){
				log.lux = Float.intBitsToFloat( (0xFF&buf[offset+3])<<24 | (0xFF&buf[offset+2])<<16 | (0xFF&buf[offset+1])<<8 | (0xFF&buf[offset+0])<<0 ); 
			}
		}

		offset +=4 ; 
		log.delta_uv = Float.intBitsToFloat( readBytes(buf,offset,4));
		offset +=4 ; 
		log.delta_x = Float.intBitsToFloat( readBytes(buf,offset,4));

		offset +=4 ; 
		log.delta_y = Float.intBitsToFloat( readBytes(buf,offset,4));

		offset +=4 ; 
		log.delta_up = Float.intBitsToFloat( readBytes(buf,offset,4));
		
		offset +=4 ; 
		log.delta_vp = Float.intBitsToFloat( readBytes(buf,offset,4));

		offset +=4 ; 
		log.footCandle = Float.intBitsToFloat( readBytes(buf,offset,4));
		Log.v("Bingo", "fc " +log.footCandle);

		offset +=4 ; 
		log.purity = Float.intBitsToFloat( readBytes(buf,offset,4));
		Log.v("Bingo", "purity " +log.purity);

		//f_lambdaD  
		offset +=4 ;
		log.lambdaD = Float.intBitsToFloat((0xFF&buf[offset+3])<<24 | ((0xFF&buf[offset+2])<<16) | (0xFF&buf[offset+1])<<8 | (0xFF&buf[offset+0])<<0 );
		offset +=4 ;
		log.lambdaP = (int) Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.lumbdaPV = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;

		log.ppf = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.ppf_r = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;

		log.ppf_g = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.ppf_b = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.ppf_uv = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;

		log.ppf_nir = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.flicker = Float.intBitsToFloat(readBytes(buf,offset,4) );
		offset +=4 ;
		log.pfd = Float.intBitsToFloat(readBytes(buf,offset,4) );
	}

	
	/**
	 * Each payload builder returns a new 88-byte zeroed frame: the same four bytes at 0–3, a
	 * command pair at 24–25, and, for some frames, a few extra fields.
	 */
	protected static byte[] payloadGetMeasureResult(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[8]=-92;
		b[24]=(byte)0x04 ;//CMD=0x04
		b[25]=(byte)0x00 ;
		return b;
	}

	protected static byte[] payloadMeasureResult0(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[8]=(byte)0x54;
		b[9]=(byte)0x06;//the data length
		
		b[24]=(byte)0x03 ;//CMD=0x03
		b[25]=(byte)0x00 ;
		return b;
	}

	protected static byte[] payloadMeasure(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[24]=(byte)0x01 ;//CMD=0x01
		b[25]=(byte)0x10 ;
		b[28]=(byte)0x08 ;//Filter
		b[32]=(byte)0x01 ;// measurem count
		b[36]=(byte)0x01 ;//AVG
		return b;
	}

	protected static byte[] payloadDark(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[24]=(byte)0x02 ;//CMD=0x02
		b[25]=(byte)0x10 ;
		return b;
	}

	protected static byte[] payloadSetTime(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;

		b[8]=(byte)0x28;
		b[9]=(byte)0x00;//the data length

		b[24]=(byte)0x09 ;//CMD=0x09
		b[25]=(byte)0x00 ;
		return b;
	}

	protected static byte[] payloadGetSetTimeResult(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);

		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;

		b[8]=(byte)0x28;
		b[9]=(byte)0x00;//the data length

		b[24]=(byte)0x08 ;//CMD=0x08
		b[25]=(byte)0x00 ;
		return b;
	}

	protected static byte[] payloadGetStatusResult(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[8]=(byte)0x0c;
		b[24]=(byte)0x03 ;//CS=3
		b[25]=(byte)0x10 ;
		return b;
	}

	protected static byte[] payloadGetStatus(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x22 ; //ID
		b[1]=0x33 ;
		b[2]=0x44 ;
		b[3]=0x55 ;
		b[8]=(byte)0x50;
		b[24]=(byte)0x02 ;//CS=2
		b[25]=(byte)0x00 ;
		return b;
	}

	/**
	 * Unlike the other frames, this one sets bytes 0–5 and nothing else.
	 */
	protected static byte[] payloadClose(){
		byte[] b = new byte[88];
		Arrays.fill(b, (byte)0);
		
		b[0]=0x2a ; //ID
		b[1]=0x43 ;
		b[2]=0x4c ;
		b[3]=0x4f ;
		b[4]=0x53 ;
		b[5]=0x2a ;
		return b;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; for example, {0x0A, 0xFF}
	 * gives "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}


}
