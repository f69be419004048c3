/*
 * Holds one spectrometer measurement. parseFile fills the colour summary fields from "label ="
 * keywords in a text export, then fills rawNM with up to 401 spectral values as strings, one per
 * nanometre from startWL. Every lookup goes through parseValue, which returns the rest of the
 * keyword's line; parseInteger and parseFloat convert it, giving 0 for a missing key. copyDummy
 * separately copies spreadsheet assets into the document directory.
 */
package com.nordatra.rd.spectrometer.commonlib.mklog;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.color.CIEUtil;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MK350Log{
	public String name;
	public float x;
	public float y;
	public float up;
	public float vp;
	public float cri;
	public float lux;
	public float footCandle;
	public int lambdaP;
	public int cct;
	public float lumbdaPV;
	
	public int lineColor;
	
	public int startWL;
	
	
	public ArrayList<String> rawNM = new ArrayList<String>();
	
    public void parseFile(String fn, String srcText){
    	name = fn;
    	// Any failure, such as a non-numeric value, jumps to the catch, so later fields and rawNM
    	// keep earlier values or stay partly filled.
    	try {
			x = parseFloat(srcText, "x =");
			y = parseFloat(srcText, "y =");
			up = parseFloat(srcText, "u' =");
			vp = parseFloat(srcText, "v' =");
			cct = parseInteger(srcText, "CCT =");
			lambdaP = (int) parseFloat(srcText, "LambdaP(nm) =");
			lumbdaPV = parseFloat(srcText, "Peak count =");
			cri = parseFloat(srcText, "CRI =");
			lux = parseFloat(srcText, "Lux =");
			footCandle = CIEUtil.getFootCandle(lux);
			
            
            StringBuffer sb = new StringBuffer();
			sb.append(srcText);
			
			rawNM.clear();
			
			// Two layouts are accepted: rows keyed "360\t" after a Wavelength(nm) header, or keys
			// like "360nm". The start is 360 if such a key appears, else 380; with neither,
			// startWL keeps its previous value.
			if (srcText.contains("Wavelength(nm)")) {
				if (srcText.contains("360\t")){
					startWL = 360;
				} else if (srcText.contains("380\t")) {
					startWL = 380;
				}
				
				// sb is cut to the text from each match onward, so each wavelength is searched
				// after the previous one, keeping order and skipping earlier look-alike digits; a
				// missing key adds nothing and leaves sb unchanged.
				for (int i = startWL; i < startWL + 401; i++) {
					String tmp = parseValue(sb.toString(), i + "\t", false, sb);
					if (tmp != null)
						rawNM.add(tmp);
				}
				Log.v("Bingo", "rawNM 1[" + rawNM.size() + "]");
			} else {
				if (srcText.contains("360nm")){
					startWL = 360;
				} else if (srcText.contains("380nm")) {
					startWL = 380;
				}
				
				for (int i = startWL; i < startWL + 401; i++) {
					String tmp = parseValue(sb.toString(), i + "nm", false, sb);
					if (tmp != null)
						rawNM.add(tmp);
				}
				Log.v("Bingo", "rawNM 0[" + rawNM.size() + "]");
			}
			
		} catch (Exception e) {
            e.printStackTrace();
            Log.e("Bingo", "N " + srcText + " M");
		}
    	
    }    
    
    
    protected String parseValue(String srcText, String keyword) throws Exception {
        return parseValue(srcText, keyword, false);
    }


    protected String parseValue(String srcText, String keyword, boolean invertOrder) throws Exception {
    	return parseValue(srcText, keyword, invertOrder, null);
    }
    protected String parseValue(String srcText, String keyword, boolean invertOrder, StringBuffer sb) throws Exception {
    	try {
            int ra;
            String rsTemp = null;
            // invertOrder takes the last occurrence, otherwise the first.
            if (invertOrder) {
                ra = srcText.lastIndexOf(keyword);
            } else {
                ra = srcText.indexOf(keyword);
    			// For keywords containing X, Y or Z, the first occurrence starting a line and
    			// followed by a tab (or whose keyword holds a tab) wins; if none qualifies the
    			// first occurrence stays.
    			if ((keyword.indexOf("X")!= -1) || (keyword.indexOf("Y")!= -1) || (keyword.indexOf("Z")!= -1)) {
    				int pos[] = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,-1, -1, -1};
    				int p_index = 0;
    				pos[p_index] = ra;
    				int gotPos = ra;
    				while (gotPos != -1 && gotPos < srcText.length() - 2) {
    					gotPos = srcText.indexOf(keyword, gotPos+1);
    					if (gotPos != -1) {
    						p_index ++;
    						pos[p_index] = gotPos;
    					}
    				}
    				
    				if (p_index > 0 && pos[0] != -1) {
    					for (int i = 0; i < p_index + 1; i++) {
           					Log.e("Bingo", "parse +++++: [" + keyword + "]get " + (p_index + 1) + "");
    						if (pos[i] != 0 && srcText.charAt(pos[i] - 1) == '\n') {
    	    					if (pos[i] + keyword.length() < srcText.length() - 2 && (srcText.charAt(pos[i] + keyword.length()) == '\t' || keyword.indexOf('\t') != -1)) {
    	    					    ra = pos[i];
    	    					    break;
    	    					}
    						}
    					}
    				}
    			}            	

            }
            if (ra != -1) {
                // E.g. "CCT = 5600\n" gives "5600"; a match with no newline after it throws, which
                // is logged and rethrown.
                rsTemp = srcText.substring(ra + keyword.length(), srcText.indexOf("\n", ra)).trim();
                if (sb != null) {
                    sb.setLength(0);
                	sb.append(srcText.substring(ra));
                }
            }
            return rsTemp;
    	} catch (Exception e) {
            Log.e("Bingo", "parse error: [" + keyword + "]");
            throw e;
    	}
    }

    /**
     * A missing or empty value gives 0; non-numeric text throws NumberFormatException.
     */
    protected int parseInteger(String srcText, String keyword) throws Exception {
        String rsTemp = parseValue(srcText, keyword);
        return ((rsTemp == null) || (rsTemp.length() <= 0)) ? 0 : Integer.parseInt(rsTemp);
    }

    protected float parseFloat(String srcText, String keyword) throws Exception {
        String rsTemp = parseValue(srcText, keyword);
        return ((rsTemp == null) || (rsTemp.length() <= 0)) ? 0.0f : Float.parseFloat(rsTemp);
    }
    
    
    public static void copyDummy(Context context, Resources resource) {
    	// mkdir creates only the last level, so parent directories must already exist.
    	File directory = new File(UprTelnetClient.getDocumentDir(context));
    	if (!directory.exists()) {
			Log.v("Bingo", " File " + directory.getAbsolutePath() + " creating...");
    		directory.mkdir();
    	} else {
			Log.v("Bingo", " File " + directory.getAbsolutePath() + " exists!!!");
    	}

		String files[] = null;
        try {
			files = resource.getAssets().list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	
    	if (files != null)
    	for (int i = 0; i < files.length; i++) {
    		// Names containing ".xls" or ".XLS" match, but ".Xls" does not; each goes to a
    		// same-named file, replacing any existing one, and an I/O error skips only that file.
    		if (files[i].contains(".XLS".toLowerCase()) || files[i].contains(".XLS".toUpperCase())) {
    			try (InputStream in = resource.getAssets().open(files[i]);
		    		FileOutputStream fos = new FileOutputStream(new File(UprTelnetClient.getDocumentDir(context), files[i]))) {
		    		// read to the end: available() is only an estimate, and one read may stop short
		    		byte[] by = new byte[8192];
		    		for (int n; (n = in.read(by)) > 0; )
		    			fos.write(by, 0, n);
		    		fos.flush();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }

 }
