/*
 * Sends commands to a measuring device through its telnet shell and fetches the result files it
 * writes, over HTTP from the same host. Each trigger method builds a shell line that writes a
 * command file onto /mnt/sd and passes it to triggerTelnetCommand. That method beeps and then, on
 * a new thread, connects to port 23 and waits for a prompt before sending the line. It then polls
 * with ls until the command file is reported missing and, when a result file is expected, until a
 * listing shows it. Afterwards getResultFile downloads that file into the folder from
 * getDocumentDir, and the TelnetStateHandle's commandDone reports the outcome from that background
 * thread.
 */
package com.nordatra.rd.spectrometer.commonlib.net;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Enumeration;

public class UprTelnetClient {

	public static final String CMD_FILE_SUBNAME = ".cfg";
	
	/**
	 * Each main name is joined with a suffix from getCommandSuffix (getTM30CommandSuffix for Tm30)
	 * and CMD_FILE_SUBNAME; with an empty suffix "Measure" gives "Measure.cfg".
	 */
	public static final String SETTING_CMD_FILE_MAINNAME 	= "Setting";
	public static final String MEASURE_CMD_FILE_MAINNAME 	= "Measure";
	public static final String STATUS_CMD_FILE_MAINNAME 	= "Status";
	public static final String DARK_CMD_FILE_MAINNAME 		= "Dark";
	public static final String FLICKER_CMD_FILE_MAINNAME 	= "FlickerFree";
	public static final String FILTER_CMD_FILE_MAINNAME 	= "Filter";
	public static final String EXPOSURE_CMD_FILE_MAINNAME 	= "Exposure";
	public static final String TM30_CMD_FILE_MAINNAME 	    = "Tm30";
	public static final String BIN_CMD_FILE_MAINNAME 	    = "Bin";


	/**
	 * Result file names passed to triggerTelnetCommand as resultFile; they are matched in shell
	 * listings and then downloaded by getResultFile.
	 */
	public static final String BIN_RS_FILE_NAME = "ANSI.xls";
	public static final String BIN_DEFAULT_FILE_NAME = "dANSI.xls";
	public static final String MEASURE_RS_FILE_NAME = "wifiSD.XLS";
	public static final String STATUS_RS_FILE_NAME = "statusack.cfg";
	public static final String FLICKER_RS_FILE_NAME = "flickerfreeData.xls";
	public static final String FILTER_RS_FILE_NAME = "filterData.xls";
	public static final String EXPOSURE_RS_FILE_NAME = "ExposureData.xls";
	public static final String TM30_RS_FILE_NAME = "TM30_GRAPHIC.xls";

	public static final String MEASURE_EX_FILE_MAINNAME    = "wifiSD";
	public static final String MEASURE_EX_FILE_SUBNAME     = ".XLS";

	static final String REMOUNT			= "touch /mnt/sd/asdf;sync;mount -no remount,rw /mnt/sd;\n"; 
	static final String REMOUNT_TEST	= " > /mnt/sd/asdf.cfg;sync;y|rm /mnt/sd/*.cfg;sync;\n";
	/**
	 * Sent whenever shell output reports "Read-only", followed by the command again.
	 */
	static final String REMOUNT_FIX		= "mount -no remount,rw /mnt/sd;sync;\n"; 
	/**
	 * Echoed as the content of command files that carry no parameters.
	 */
	static final String dummyContent	= "u";
	
	/**
	 * Host for both the telnet session and the HTTP download; the system property "device.host"
	 * overrides the default.
	 */
	static final String FTP_SERVER		= System.getProperty("device.host", "192.168.1.1"); 
	static final String SD_DIR			= "/sd"; 
	static final String LOG_DIRECTORY	= "/uspectrum"; 
	static final int FTP_SERVER_PORT	= 21; 
	static final int TELNET_SERVER_PORT	= 23;

	public static final int RETRY_INTERVAL = 500;
	/**
	 * Limits on the poll counter timeoutCt in triggerTelnetCommand; once the count is exceeded the
	 * session ends as an IOException. Dark calibration and both setting methods use 40, the rest
	 * 44.
	 */
	public static final int MAX_DARK_RETRY_COUNT = 40;
	public static final int MAX_RETRY_COUNT = 44;
	
	//interface
	public interface TelnetStateHandle{
		/**
		 * Called once per command: errormsg is null on success and resultFile is the name the
		 * trigger passed, not the variant that was downloaded.
		 */
		void commandDone(String errormsg,String resultFile);
		void showAlert(String msg);
	}
	
	/**
	 * External storage root plus "/uspectrum_" and the package name, so each package gets its own
	 * folder.
	 */
	public static String getDocumentDir(Context c){
		String packageName = c.getPackageName();
		return Environment.getExternalStorageDirectory().getAbsolutePath()+
				"/uspectrum_"+packageName;		
	}
	
    /**
     * Walks the interfaces in enumeration order and returns the text of the first non-loopback
     * address, which may be IPv4 or IPv6; returns null if none is found or the enumeration throws.
     */
    public static String getLocalIpAddress(){
       	try {
    		for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
    		    NetworkInterface intf = en.nextElement();
    		    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
    		        InetAddress inetAddress = enumIpAddr.nextElement();
    		        if (!inetAddress.isLoopbackAddress()) {
    		            Log.v("Bingo", "my ip "+ inetAddress.getHostAddress());
    		            return inetAddress.getHostAddress();
    		        }
    		    }
    		}
    	} catch (SocketException ex) {
    	}
    	return null;    	
    }
 	
	/**
	 * Returns false when the file could not be fetched; the saved copy is then left as it was.
	 */
	public static boolean getResultFile(Context c,String resultFile){
		// mkdir creates only the last path level, so the storage root must already exist.
		File directory = new File(getDocumentDir(c));
        if(!directory.exists()) {
           directory.mkdir(); 
        }
		
		Log.v("Bingo"," getResultFile ");
		HttpURLConnection urlConnection = null;
		try {
	        long beforeTime = System.currentTimeMillis();
	        // No port is given, so the request goes to the default HTTP port at path /sd/<name> on
	        // the device host.
	        URL url = new URL("http",FTP_SERVER,"/sd/"+resultFile);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			
			// Any name containing WIFISD in any case is saved as MEASURE_RS_FILE_NAME, so
			// measurement data ends up under one name whatever case the listing had; other names
			// are saved as given.
			int strIndex = resultFile.toUpperCase().indexOf("WIFISD");
			String saveFileName = resultFile;
			if(strIndex != -1){
				saveFileName = MEASURE_RS_FILE_NAME;
			}
	        File file = new File(getDocumentDir(c), saveFileName);
	        // An HTTP error throws at getInputStream, before the saved copy is opened.
	        try (InputStream inputStream = urlConnection.getInputStream();
	                FileOutputStream fileOutput = new FileOutputStream(file)) {
	            // The length is -1 when the server sends none; it is only logged.
	            int totalSize = urlConnection.getContentLength();
	            Log.d("Bingo","File size: "+totalSize);
	            int downloadedSize = 0;    
	            byte[] buffer = new byte[1024];
	            int bufferLength = 0;
	            // Stops when read returns -1 at the end of the stream.
	            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
	            	fileOutput.write(buffer, 0, bufferLength);
	            	downloadedSize += bufferLength;
	            }
	        }
	        // Covers the connection as well as the transfer.
	        long timeDistance = System.currentTimeMillis() - beforeTime;
	        Log.d("Bingo","Download time: "+timeDistance);
	        return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return false;
	}
	
	private static void triggerTelnetCommand(Context context,
											 final TelnetStateHandle hdle,final String cmd,
											 final String resultFile,final String killFile){
		// Uses MAX_RETRY_COUNT as the poll limit.
		triggerTelnetCommand(context, hdle, cmd, resultFile, killFile, MAX_RETRY_COUNT);
	}
	
	private static void triggerTelnetCommand(final Context context, final TelnetStateHandle hdle,
											 final String cmd, final String resultFile,final String killFile, final int retryCount){
		// The beep starts at once and is released when it finishes; the socket work does not wait
		// for it.
		MediaPlayer beep = MediaPlayer.create(context, R.raw.beep24);
		beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		beep.start();
		
		Thread t=new Thread(){
			// Lists /mnt/sd through grep -i on the base name cut to 8 characters, so
			// "flickerfreeData.xls" searches for "flickerf". resultFile must contain a dot.
			private void shotResultCheckCmd(PrintStream ps){
				if(resultFile!=null){
					String fn = resultFile.substring(0, resultFile.indexOf("."));
					if(fn.length()>8)		
						fn=fn.substring(0, 8);
					Log.v("Bingo",
							"shotResultCheckCmd!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!1:"+fn);
					ps.println("ls /mnt/sd|grep -i "+fn+"*;");		
					ps.flush();
					
				}					
			}
			
			public void run() {
				super.run();

				// resultFile2 is the 8-character base plus the extension, upper-cased; resultFile3
				// is the full base plus ".xls". So "flickerfreeData.xls" gives "FLICKERF.XLS" and
				// "flickerfreeData.xls", and "wifiSD.XLS" gives "WIFISD.XLS" and "wifiSD.xls".
				// This runs before the try block, so a name without a dot throws here and no
				// callback is made.
				String resultFile2=null,resultFile3=null;
				if(resultFile!=null){
					Log.v("Bingo", "filename2 ..Result file: "+resultFile);
					String saveFileName = resultFile.substring(0, resultFile.indexOf("."));
					String ext = resultFile.substring(resultFile.indexOf("."));
					resultFile3 = saveFileName+".xls";
					if(saveFileName.length()>8)		saveFileName=saveFileName.substring(0, 8);
					resultFile2 = (saveFileName+ext).toUpperCase();
					
					Log.v("Bingo",
							"filename2 .............................................."+saveFileName+"/"+ext+"/"+resultFile2);	
					Log.v("Bingo",
							"filename3 .............................................."+resultFile3);	
				}
					
				// Records which name variant a listing matched; the download step uses them to
				// choose the name.
				boolean resultFile2Flag=false,resultFileExtLowerCaseFlag=false;
				// Created outside the try so that the finally block can close it.
				Socket sock=new Socket();
				try {					
					Long sss = System.currentTimeMillis();
					Log.v("Bingo", " triggerMeasurementA START "+sss);
				    InetSocketAddress remoteAddress=new InetSocketAddress(FTP_SERVER,
							TELNET_SERVER_PORT);
					boolean kfOK=false;
				    // Connection and reads each time out after 3 s. A read timeout is an
				    // IOException, so 3 s with no output ends the session as "IOException".
				    int timeoutMs = 3000;
				    sock.connect(remoteAddress, timeoutMs);
				    sock.setSoTimeout(3000);
					
					BufferedReader br=new BufferedReader (new InputStreamReader(sock
				    		.getInputStream()));
					BufferedInputStream bis = new BufferedInputStream(sock.getInputStream());
					PrintStream ps=new PrintStream(sock.getOutputStream());
					int rl,timeoutCt=0;
					byte []buf=new byte[128];
					// wait for the shell prompt
					do{
						// Each chunk is checked on its own; the wait ends on the first chunk
						// containing "#" or at the end of the stream.
						rl=bis.read(buf);
						if(rl>0){
							String tmpText = new String(buf, 0, rl, "utf8");
							Log.v("Bingo","buf1:["+rl+"]"+tmpText);
							if(tmpText.contains("#"))
								break;
						} else
							break;
					}while(true);
					Log.v("Bingo","triggerTelnetCommand "+cmd);
					ps.println(cmd+"\n");
					ps.flush();
					
					// Phase one (kfOK false) polls until the device has removed the command file.
					// Phase two polls until a listing shows the result file. A poll is sent
					// whenever the output contains "sync" or "#", which both the echoed commands
					// and the prompt produce.
					while (true) {
						rl=bis.read(buf);
						if(rl<=0)
							break;
						String tmpText = new String(buf, 0, rl, "utf8");
						Log.v("Bingo","buf2::::: "+ tmpText);
						// Remounts the card read-write and resends the original command.
						if (tmpText.contains("Read-only")) {
							ps.println(REMOUNT_FIX);
							ps.flush();
							ps.println(cmd);
							ps.flush();
						} else if (kfOK) {
							Log.v("Bingo", "kfOK +++ ");
							if (resultFile != null) {
								// A match needs one of the three names and neither "No such" nor
								// "echo", which skips error lines and echoed command text.
								if (tmpText.isEmpty() == false
										&& (tmpText.contains(resultFile)
												|| tmpText.contains(resultFile2)||tmpText.contains(resultFile3))
										&& tmpText.contains("No such") == false
										&& tmpText.contains("echo") == false){
									Log.v("Bingo", "rf " + resultFile + ":"
											+ tmpText);

									// Both flags can be set; the download prefers resultFile2.
									if (tmpText.contains(resultFile2)) {
										Log.v("Bingo", "rf2 " + resultFile2
												+ ":" + tmpText);
										resultFile2Flag = true;
									}
									if (tmpText.contains(resultFile3)) {
										Log.v("Bingo", "rf3 " + resultFile3
												+ ":" + tmpText);
										resultFileExtLowerCaseFlag = true;
									}
									break;
								} else if (tmpText.contains("sync")||tmpText.contains("#")) {
									// 250 ms between result listings, counted in the same
									// timeoutCt as phase one.
									Thread.sleep(250);
									shotResultCheckCmd(ps);
									timeoutCt++;
								}
							}
						} else {
							Log.v("Bingo", "kfOK --- " + killFile + " | "
									+ tmpText.contains("No such") );
							
							// Every trigger method passes its command file name here.
							if (killFile != null) {
								if (tmpText.isEmpty() == false
										&& tmpText.contains(killFile)
										&& tmpText.contains("No such")) {
									Log.v("Bingo", "kf " + killFile + ":"
											+ tmpText);
									// The command file is gone; without an expected result the
									// session ends, otherwise the first result listing is sent at
									// once.
									kfOK = true;
									if(resultFile==null)
										break;
									else
										shotResultCheckCmd(ps);
									
								} else if (tmpText.contains("sync")||tmpText.contains("#")) {
									// 500 ms between checks. With MAX_DARK_RETRY_COUNT the
									// exception comes on the 41st check, after at least about 20 s
									// of sleeps.
									Thread.sleep(500);
									Log.v("Bingo","check==========================================");
									ps.println("ls /mnt/sd/" + killFile + ";");
									ps.flush();
									timeoutCt++;
								}
							}
						}
							
	
						
						// Thrown into the IOException handler below, which reports "IOException".
						if(timeoutCt>retryCount)
							throw(new IOException());
					}					
					ps.close();					
					sock.close();					
					Log.v("Bingo"," triggerMeasurementA End "+(System.currentTimeMillis()-sss));
				} catch (UnknownHostException e) {
					e.printStackTrace();
					if (hdle != null)
						hdle.commandDone("UnknownHostException", null);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					if (hdle != null)
						hdle.commandDone("IOException", null);
					return;
				} catch (InterruptedException e) {
					e.printStackTrace();
					if(hdle!=null)
						hdle.commandDone("InterruptedException", null);
					return;
				} finally {
					// also on the failures above, which leave the socket open
					try {
						sock.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The downloaded name follows the listing that matched, with resultFile2 tried
				// first, then resultFile3, then the name as given. getResultFile logs its own
				// failures and does not throw; a failed download is reported as "IOException".
				boolean fetched = true;
				// Without an expected result, fetched stays true and the command counts as done.
				if(resultFile!=null){
					if(resultFile2Flag)
						fetched = getResultFile(context, resultFile2);
					else if(resultFileExtLowerCaseFlag)
						fetched = getResultFile(context, resultFile3);
					else
						fetched = getResultFile(context, resultFile);
				}
				
				if(hdle!=null && !fetched)
					hdle.commandDone("IOException", null);
				else if(hdle!=null)
					hdle.commandDone(null, resultFile);
				
			}
		};
		
		// Returns at once; the outcome arrives only through hdle.
		t.start();
		
	}
	
	
	/**
	 * Writes "mode,integrationTime,Y,M,D,h,m,s" into the setting file, with mode "1" for auto and
	 * "2" otherwise. Without synctime the six time fields are empty: auto with time 100 gives
	 * "1,100,,,,,,    ". Calendar months start at 0, hence the +1. No result file is expected.
	 */
	public static void triggerSetting(final Context context, final TelnetStateHandle tnHdle,
			boolean integrationAuto,int integrationTime,boolean synctime){
		String timeString = ",,,,,";
		if (synctime) {
			Calendar c = Calendar.getInstance();
			timeString= 
					c.get(Calendar.YEAR) + "," +
					(c.get(Calendar.MONTH)+1) + "," + 
					c.get(Calendar.DAY_OF_MONTH)+ "," +
					c.get(Calendar.HOUR_OF_DAY)+ "," +
					c.get(Calendar.MINUTE)+ "," +
					c.get(Calendar.SECOND) ;
		}
		String cmdfn = SETTING_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
								"echo \""+(integrationAuto?"1":"2")
										+","+integrationTime
										+","+timeString
										+"    \" > /mnt/sd/"+cmdfn+";sync;\n",
								null,cmdfn,MAX_DARK_RETRY_COUNT);

	}
	
	/**
	 * Like triggerSetting, but non-auto mode is "0" and the longtime flag is inserted as the
	 * second field; manual, long time on and 200 give "0,1,200," followed by the time fields.
	 */
	public static void triggerSettingWithLongtime(final Context context, final TelnetStateHandle tnHdle,
			boolean longtimeSwitch,boolean integrationAuto,int integrationTime,boolean synctime){
		String timeString = ",,,,,";
		if (synctime) {
			Calendar c = Calendar.getInstance();
			timeString= 
					c.get(Calendar.YEAR) + "," +
					(c.get(Calendar.MONTH)+1) + "," + 
					c.get(Calendar.DAY_OF_MONTH)+ "," +
					c.get(Calendar.HOUR_OF_DAY)+ "," +
					c.get(Calendar.MINUTE)+ "," +
					c.get(Calendar.SECOND) ;
		}
		String cmdfn = SETTING_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
								"echo \""+(integrationAuto?"1":"0")
										+","+((longtimeSwitch?"1":"0"))
										+","+integrationTime
										+","+timeString
										+"    \" > /mnt/sd/"+cmdfn+";sync;\n",
								null,cmdfn,MAX_DARK_RETRY_COUNT);

	}
	
	/**
	 * Expects STATUS_RS_FILE_NAME after the command file is consumed.
	 */
	public static void triggerGetStatus(final Context context, final TelnetStateHandle tnHdle){
		String cmdfn = STATUS_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
								"echo "+dummyContent+" > /mnt/sd/"+cmdfn+";sync;\n",
								STATUS_RS_FILE_NAME,cmdfn);
	}
	
	/**
	 * No result file is expected; the shorter dark retry limit applies.
	 */
	public static void triggerDarkCalibration(final Context context,final TelnetStateHandle tnHdle){
		String cmdfn = DARK_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
								"echo "+dummyContent+" > /mnt/sd/"+cmdfn+";sync;\n",
								null,cmdfn,MAX_DARK_RETRY_COUNT);
	}

	/**
	 * The downloaded result is saved as MEASURE_RS_FILE_NAME whatever its listed case.
	 */
	public static void triggerMeasurement(final Context context, final TelnetStateHandle tnHdle){
		String cmdfn = MEASURE_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
				"echo "+dummyContent+" > /mnt/sd/"+cmdfn+";sync;\n",
				MEASURE_RS_FILE_NAME,cmdfn);
	}

	
	/**
	 * shellQuote makes the shell write params literally, spaces and quotes included.
	 */
	public static void triggerFlickerFree(final Context context, final TelnetStateHandle tnHdle, String params){
		String cmdfn = FLICKER_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
				"echo "+ shellQuote(params) +" > /mnt/sd/"+cmdfn+";sync;\n",
				FLICKER_RS_FILE_NAME,cmdfn);
	}
	
	public static void triggerFilter(final Context context, final TelnetStateHandle tnHdle, String params){
		String cmdfn = FILTER_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
				"echo "+ shellQuote(params) +" > /mnt/sd/"+cmdfn+";sync;\n",
				FILTER_RS_FILE_NAME,cmdfn);
	}

	public static void triggerExposure(final Context context, final TelnetStateHandle tnHdle, String params){
		String cmdfn = EXPOSURE_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
				"echo "+ shellQuote(params) +" > /mnt/sd/"+cmdfn+";sync;\n",
				EXPOSURE_RS_FILE_NAME,cmdfn);
	}
	
	/**
	 * The command file name uses the TM30 suffix table. The unquoted space leaves echo with no
	 * argument, so the file holds just a newline.
	 */
	public static void triggerTm30(final Context context, final TelnetStateHandle tnHdle){
		String cmdfn = TM30_CMD_FILE_MAINNAME+getTM30CommandSuffix(context)+CMD_FILE_SUBNAME;
		String tm30DummyContent = " ";
		triggerTelnetCommand(	context, tnHdle,
				"echo "+ tm30DummyContent +" > /mnt/sd/"+cmdfn+";sync;\n",
				TM30_RS_FILE_NAME,cmdfn);
	}
	/**
	 * Result name BIN_RS_FILE_NAME; BIN_DEFAULT_FILE_NAME is not used in this path.
	 */
	public static void triggerBin(final Context context, final TelnetStateHandle tnHdle){
		String cmdfn = BIN_CMD_FILE_MAINNAME+getCommandSuffix(context)+CMD_FILE_SUBNAME;
		triggerTelnetCommand(	context, tnHdle,
				"echo "+dummyContent+" > /mnt/sd/"+cmdfn+";sync;\n",
				BIN_RS_FILE_NAME, cmdfn);
	}
	
	/**
	 * Copies in 1 KB chunks and replaces any existing dst.
	 */
	public static void copyFile(File src, File dst)
	        throws IOException {
	    // both are closed on an error too
	    try (InputStream in = new FileInputStream(src);
	            OutputStream out = new FileOutputStream(dst)) {
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    }
	}
	
	/**
	 * Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so "it's" becomes 'it'\''s'. A null becomes the text "null".
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	/**
	 * Chooses the suffix from the ending of the app_name string resource. The four endings are
	 * checked in order, the first match wins, and an app matching none gets an empty suffix.
	 */
	private static String getCommandSuffix(Context c) {
		String suffix = "";
		if (c.getString(R.string.app_name).endsWith("MK350S")) {
			suffix = "_MK350S";
		} else
		if (c.getString(R.string.app_name).endsWith("MK350N PLUS")) {
			suffix = "_mk350nplus";
		} else
		if (c.getString(R.string.app_name).endsWith("Analyzer")) {
			suffix = "_MK350H";
		} else
		if (c.getString(R.string.app_name).endsWith("CV600")) {
			suffix = "_CV600";
		}
		return suffix;

	}
	/**
	 * Differs from getCommandSuffix: the first ending maps to a lower-case suffix here, and the
	 * third ending checked there has no branch, so that app gets an empty suffix.
	 */
	private static String getTM30CommandSuffix(Context c) {
		String suffix = "";
		if (c.getString(R.string.app_name).endsWith("MK350S")) {
			suffix = "_mk350s";
		} else
		if (c.getString(R.string.app_name).endsWith("MK350N PLUS")) {
			suffix = "_mk350nplus";
		} else
		if (c.getString(R.string.app_name).endsWith("CV600")) {
			suffix = "_CV600";
		} 
		return suffix;

	}





}
