/*
 * Converts a track read from GPX, MPS, PLT or NMEA input into two OziExplorer route files in an
 * output directory: a thinned forward route `<name>_F.rt2` and the same waypoints in reverse
 * order, `<name>_B.rt2`. Exec opens the input and calls DoFilter, which pulls points through
 * ReadNextPoint into a sliding window of three points. PointFilter decides whether the middle
 * point is kept, and kept points are written by WritePoint to a temporary file that is renamed at
 * the end. Exec then closes the streams and calls DoBackward, which reopens the finished forward
 * file and copies its fixed-length records from last to first into a second temporary file.
 * Messages go through LogOutput to an optional TextView and StringBuffer, and IsFinished,
 * GetExitVal and GetStringCounter let another thread poll progress and result.
 */
package com.zaltavex.gpx2rt2;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exec resets and reuses the fields below (streams, thresholds, PointCounter, MPS reader state) on
 * every run, so two overlapping runs on one instance would share them.
 */
public class ToRt2Converter {

	// Input file types
	public static final int FILETYPE_GPX		= 1;
	public static final int FILETYPE_MPS		= 2;
	public static final int FILETYPE_PLT		= 3;
	public static final int FILETYPE_NMEA		= 4;

	private String InputFileName;
	private String OutputDirName;
	/**
	 * If Exec's type string matches none of the four names, this keeps its previous value (0 on a
	 * new instance). ReadNextPoint's default branch then returns -100, so DoFilter reports a
	 * too-short file.
	 */
	private int InputFileType;
	private File InputFile = null;
	private File OutputDir = null;
	private BufferedInputStream inputStream = null;
	private BufferedOutputStream outputStream = null;
	/**
	 * Holds the MPS input, which is read by seeking to record offsets, and during DoBackward it
	 * holds the finished forward route file.
	 */
	private RandomAccessFile inFile = null;
	/**
	 * The four thresholds are set by Exec and read only by PointFilter.
	 */
	private int MinMeters;
	private int MaxMeters;
	private int MaxDegrees;
	private int MaxOrtMeters;
	
	private Activity mActivity = null;
	private TextView tvMsgOutput = null;
	/**
	 * Created only when the constructor is asked for it; LogOutput keeps it bounded.
	 */
	public  StringBuffer sbMsgOutput = null;
	
	/**
	 * One track point: Lat/Long in degrees, LatR/LongR the same values in radians for
	 * CalcDifference's trigonometry, and Asimut the bearing toward the point that followed it in
	 * the input.
	 */
	class Plt_Point{
		double Lat;
		double Long;
		double LatR;
		double LongR;
		double Asimut;
	}
	
	/**
	 * Result of CalcDifference: distance in meters and bearing in degrees from the first point to
	 * the second, in the range -180..180.
	 */
	class Diff_Point{
		double Meters;
		double Degrees;
	}
	
	public static final int OUTPUT_PROCESS_BUFFER_LENGTH	= 8192;
	/**
	 * Once the buffer passes 7168 chars, LogOutput deletes its oldest 1023 before appending. For
	 * example, 7200 chars drop to 6177 plus the new message, which keeps it near the 8192 initial
	 * capacity.
	 */
	public static final int OUTPUT_PROCESS_BUFFER_THRESHOLD	= 7*1024;
	public static final int OUTPUT_PROCESS_BUFFER_CUT		= 1023;
	/**
	 * Byte length of each waypoint line from WritePoint: "W,RW" 4 + six digits + "," 1 + 10-wide
	 * lat + "," 1 + 11-wide long + ",0" 2 + CRLF 2 = 37. This holds while the counter has six
	 * digits and the numbers fit their widths, and DoBackward's seek arithmetic depends on it.
	 */
	public static final int RT2_STR_LEN						= 37;
	/**
	 * out_tv may be null; with b_use_out_str false, messages go only to the TextView, if any.
	 */
	public ToRt2Converter(Activity actv , TextView out_tv , boolean b_use_out_str){
		tvMsgOutput = out_tv;
		mActivity = actv;
		if(b_use_out_str){
			sbMsgOutput = new StringBuffer(OUTPUT_PROCESS_BUFFER_LENGTH);
		}else{
			sbMsgOutput = null;
		}
	}

	private void Sleep(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * post() queues the append on the view's UI thread, so this can be called from the worker
     * thread running Exec. The counter is bumped on every call, so a poller sees new output even
     * with no view or buffer.
     */
    private void LogOutput(final String msg) {
        if(tvMsgOutput != null){
	        tvMsgOutput.post(new Runnable() {
	              public void run() {
	                    tvMsgOutput.append(msg);
	              }
	        });
        }
        if(sbMsgOutput != null){
        	if(sbMsgOutput.length() > OUTPUT_PROCESS_BUFFER_THRESHOLD)sbMsgOutput.delete(0, OUTPUT_PROCESS_BUFFER_CUT);
        	sbMsgOutput.append(msg);
        }
        aiStringCounter.incrementAndGet();
    }
    
    private boolean isFinished = false;
    /**
     * -9999999 means no result yet; Exec stores its return code here on every return path and sets
     * isFinished with it.
     */
    private int iRetVal = -9999999;
    
    public boolean IsFinished(){
    	return isFinished;
    }
    
    public int GetExitVal(){
    	return iRetVal;
    }
    public int GetStringCounter(){
    	return aiStringCounter.get();
    }
    /**
     * Resets the same polling state that Exec resets at its start.
     */
    public void ClearFinished(){
    	isFinished = false;
    	iRetVal = -9999999;
    	aiStringCounter.set(0);
    }

	/**
	 * Returns 2 if output_dir is not a directory and 1 if the input cannot be opened. Otherwise it
	 * returns DoFilter's nonzero code, or, when the forward pass returned 0, DoBackward's code.
	 * The backward pass starts only after the forward streams are closed, because it rereads the
	 * finished _F.rt2 file.
	 */
	public int Exec(String input_file, String output_dir, String f_type, int min_meters, int max_meter , 
			int max_ort_meters , int max_degrees){
	
		isFinished = false;
    	iRetVal = -9999999;
    	aiStringCounter.set(0);

		InputFileName = input_file;
		OutputDirName = output_dir;
		
		// The type is matched after lowercasing and trimming, so " GPX " selects FILETYPE_GPX.
		if(f_type.toLowerCase().trim().equals("gpx")){
			InputFileType = FILETYPE_GPX;
		}else if(f_type.toLowerCase().trim().equals("mps")){
			InputFileType = FILETYPE_MPS;
		}else if(f_type.toLowerCase().trim().equals("plt")){
			InputFileType = FILETYPE_PLT;
		}else if(f_type.toLowerCase().trim().equals("nmea")){
			InputFileType = FILETYPE_NMEA;
		}
		MinMeters = min_meters;
		MaxMeters = max_meter;
		MaxOrtMeters = max_ort_meters;
		MaxDegrees = max_degrees;
		// WritePoint numbers waypoints from this counter, and DoBackward uses its final value as
		// the record count, so it must start at 0 for each run.
		PointCounter = 0;
		
		LogOutput(mActivity.getString(R.string.starting_making_forward) + " \n");
		OutputDir = new File(OutputDirName);
		if (!OutputDir.isDirectory()) {
			LogOutput(mActivity.getString(R.string.output_dir_open_error) + "\n");
			iRetVal = 2;
			isFinished = true;
			return iRetVal;
		}else{
			
			InputFile = new File(InputFileName);
			if(!(InputFile.exists() && InputFile.canRead()) ){
				LogOutput(mActivity.getString(R.string.input_file_open_error) + "\n");
				iRetVal = 1;
				isFinished = true;
				return iRetVal;
			}else{
				// MPS is opened as a RandomAccessFile because its reader seeks to record offsets;
				// the other formats are read sequentially byte by byte.
				if(InputFileType == FILETYPE_MPS){
					try{
						inFile = new RandomAccessFile(InputFileName , "r");
					}catch(FileNotFoundException e){
						inFile = null;
					}catch(IllegalArgumentException e2){
						inFile = null;
					}
					if(inFile == null){
						LogOutput(mActivity.getString(R.string.input_file_open_error) + "\n");
						iRetVal = 1;
						isFinished = true;
						return iRetVal;
					}
					
				}else{
					try {
						FileInputStream fileStream = new FileInputStream(InputFile);
						inputStream = new BufferedInputStream(fileStream);
					} catch (FileNotFoundException e0) {
						inputStream = null;
					}
					if(inputStream == null){
						LogOutput(mActivity.getString(R.string.input_file_open_error) + "\n");
						iRetVal = 1;
						isFinished = true;
						return iRetVal;
					}
				}
					
				// Base name for the outputs: "walk.gpx" gives "walk", "a.b.plt" gives "a.b",
				// ".gpx" gives "" and a name with no dot is used whole.
				String name = InputFile.getName();
				int dotIndex = name.lastIndexOf('.');
				if (dotIndex < 0)oFileName = name;
				else if (dotIndex == 0)oFileName = "";
				else oFileName = name.substring(0, dotIndex);
				
				iRetVal = DoFilter();
				
				// Everything is closed after the forward pass whatever its result, because
				// DoBackward reuses the inFile and outputStream fields.
				if (inFile != null) {
					try{
						inFile.close();
					}catch(IOException e){
					}
				}
				inFile = null;
				if (inputStream != null) {
					try{
						inputStream.close();
					}catch(IOException e){
					}
				}
				inputStream = null;
				if (outputStream != null) {
					try{
						outputStream.close();
					}catch(IOException e){
					}
				}
				outputStream = null;
				
				if(iRetVal != 0){
					isFinished = true;
					return iRetVal;
				}else{
					LogOutput(mActivity.getString(R.string.starting_making_backward) + " \n");
					iRetVal = DoBackward();
					// On success DoBackward has already closed and nulled outputStream; this
					// closes it when DoBackward returned early.
					if (outputStream != null) {
						try{
							outputStream.close();
						}catch(IOException e){
						}
					}
					outputStream = null;
					if (inFile != null) {
						try{
							inFile.close();
						}catch(IOException e){
						}
					}
					inFile = null;
					isFinished = true;
					return iRetVal;
				}
			}	
		}		
	}


	private String oFileName = null;
	/**
	 * Needs PointCounter from the forward pass. Returns 1 on open or temp-file errors, 2 on header
	 * write errors, 3 on seek, read or record-format errors, 4 on write or close errors, 6 on
	 * rename failure and 0 on success.
	 */
	int DoBackward(){
		String ffs = OutputDirName + "/" + oFileName + "_F.rt2";
		try{
			inFile = new RandomAccessFile(ffs , "r");
		}catch(FileNotFoundException e1){
			inFile = null;
		}catch(IllegalArgumentException e2){
			inFile = null;
		}
		if(inFile == null){
			LogOutput(mActivity.getString(R.string.input_file_open_error) + "\n");
			return 1;
		}
		// DoFilter uses the same temporary name but has already renamed its file away; a leftover
		// from an earlier failed run is deleted first.
		File TmpFileB = new File(OutputDirName + "/" + "~~~tmpfile~~~.tmp");
		if(TmpFileB.exists()){
			if(!TmpFileB.delete()){
				LogOutput(mActivity.getString(R.string.temp_file_delete_error) + "\n");
				return 1;
			}
		}
		try {
			FileOutputStream fileStream = new FileOutputStream(TmpFileB);
			outputStream = new BufferedOutputStream(fileStream);
		} catch (FileNotFoundException e1) {
			outputStream = null;
		}
		if (outputStream == null) {
			LogOutput(mActivity.getString(R.string.output_file_open_error) + "\n");
			return 1;
		}
		
		// The forward file's three header lines total 43 + 11 + 20 = 74 bytes, exactly
		// 2*RT2_STR_LEN, which the seek below relies on to skip them.
		if (WriteStringToStream(outputStream , "H1,OziExplorer CE Route2 File Version 1.0\r\n") != 0) {
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		if(WriteStringToStream(outputStream, "H2,WGS 84\r\n") != 0){
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		if(WriteStringToStream(outputStream , "H3,BackwardRoute,,0\r\n") != 0){
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		byte[] buf;
		int i , ln;
		// Records are read from last to first. With PointCounter 3 the seeks go to offsets 148,
		// 111 and 74, and offset 74 is the first byte after the headers.
		for(i = PointCounter; i > 0; i--){
			buf = new byte[64];
			ln = -1;
			try {
				inFile.seek((i-1)*RT2_STR_LEN + 2*RT2_STR_LEN);
			} catch (IOException e1) {
				LogOutput(mActivity.getString(R.string.input_file_seek_error) + " \n");
				return 3;
			}
			try{
				ln = inFile.read(buf , 0 , RT2_STR_LEN);
			}catch(IndexOutOfBoundsException e2){
			}catch(IOException e1){
			}
			if(ln != RT2_STR_LEN){
				LogOutput(mActivity.getString(R.string.input_file_read_error) + " \n");
				return 3;
			}
			// A record must start with 'W' and end with LF; anything else means the offsets no
			// longer line up with 37-byte records.
			if(buf[0] != 'W' || buf[RT2_STR_LEN-1] != 0X0A){
				LogOutput(mActivity.getString(R.string.input_file_format_error) + " \n");
				return 3;
			}
			boolean write_error = false;
			try{
				outputStream.write(buf , 0 , RT2_STR_LEN);
			}catch(IOException e2){
				write_error = true;
			}
			if (write_error) {
				LogOutput(mActivity.getString(R.string.output_file_write_error) + " \n");
				return 4;
			}
		}

		// close() flushes the buffered stream, so the last records reach the temporary file here.
		try{
			outputStream.close();
		}catch(IOException e){
			// the last buffered records could not be written
			LogOutput(mActivity.getString(R.string.output_file_write_error) + " \n");
			return 4;
		}
		outputStream = null;
		// Any existing backward file is removed first, then the temporary file takes its name.
		File outF = new File(OutputDirName + "/" + oFileName + "_B.rt2");
		if(outF == null){
			return 5;
		}else{
			if(outF.exists()){
				outF.delete();
			}
			if(!TmpFileB.renameTo(outF)){
				LogOutput(mActivity.getString(R.string.output_file_rename_error) + "\n");
				return 6;
			}
		}
		LogOutput(mActivity.getString(R.string.backward_route_file_ok) + "\n");
		return 0;
	}
	/**
	 * Incremented by WritePoint for each waypoint written. It supplies the RW number and tells
	 * DoBackward how many records follow the headers.
	 */
	private int PointCounter = 0;
	@SuppressWarnings("resource")
	int DoFilter(){
		Plt_Point Point1 = new Plt_Point();
		Plt_Point Point2 = new Plt_Point();
		Plt_Point Point3 = new Plt_Point();
		Diff_Point diffp12 = new Diff_Point();
		Diff_Point diffp23 = new Diff_Point();
		double FullDistance = 0;
		
		// MPS input must begin with the five ASCII bytes "MsRcd" followed by a zero byte. Record
		// scanning then starts at offset 6.
		if (InputFileType == FILETYPE_MPS) {
			
			MpsState = MPS_READ_IDLE;
			int len = -1;
			try{
				len = inFile.read(TmpStr, 0, 6);
			}catch(IndexOutOfBoundsException e2){
			}catch(IOException e1){
			}
			if (len != 6){
				LogOutput(mActivity.getString(R.string.input_file_read_error) + "\n");
				return 2;
			}
			if (TmpStr[5] != 0) {
				LogOutput(mActivity.getString(R.string.incorrect_file_format) + "\n");
				return 2;
			}
			String ss = "";
			try {
				ss = new String(TmpStr, 0, 5, "US-ASCII");
			} catch (Exception e) {
			}
			if (!ss.equals("MsRcd")) {
				LogOutput(mActivity.getString(R.string.incorrect_file_format) + "\n");
				return 2;
			}
			NextMpsOffset = 6;
		} else if (InputFileType == FILETYPE_PLT) {

			// A PLT file must start with the track-file title line; the next five non-empty lines
			// are skipped, so point parsing sees only data lines.
			if(ReadString(inputStream, TmpStr , 150) < 0){
				LogOutput(mActivity.getString(R.string.input_file_read_error) + "\n");
				return 1;
			}
			String s = new String(TmpStr);
			if (!s.startsWith("OziExplorer Track Point File")) {
				LogOutput(mActivity.getString(R.string.incorrect_file_format) + "\n");
				return 1;
			}
			for (int jj = 0; jj < 5; jj++)
				if(ReadString(inputStream, TmpStr , 150) < 0){
					LogOutput(mActivity.getString(R.string.input_file_read_error) + "\n");
					return 1;
				}
		}

		// Three points are read before the temporary file is created, so a too-short input returns
		// 5 without leaving output behind.
		if(ReadNextPoint(Point1) != 0){
			LogOutput(mActivity.getString(R.string.too_short_input_file) + "\n");
			return 5;
		}		
		if(ReadNextPoint(Point2) != 0){
			LogOutput(mActivity.getString(R.string.too_short_input_file) + "\n");
			return 5;
		}		
		CalcDifference( Point1 , Point2 , diffp12 );
		// Point1.Asimut is the reference direction PointFilter measures turns against: the bearing
		// from the last written point to the point that followed it in the input.
		Point1.Asimut = diffp12.Degrees;
		FullDistance += diffp12.Meters;
		
		if(ReadNextPoint(Point3) != 0){
			LogOutput(mActivity.getString(R.string.too_short_input_file) + "\n");
			return 5;
		}	
		File TmpFileF = new File(OutputDirName + "/" + "~~~tmpfile~~~.tmp");
		if(TmpFileF.exists()){
			if(!TmpFileF.delete()){
				LogOutput(mActivity.getString(R.string.temp_file_delete_error) + "\n");
				return 1;
			}
		}
		try {
			FileOutputStream fileStream = new FileOutputStream(TmpFileF);
			outputStream = new BufferedOutputStream(fileStream);
		} catch (FileNotFoundException e) {
			outputStream = null;
		}
		if (outputStream == null) {
			LogOutput(mActivity.getString(R.string.output_file_open_error) + "\n");
			return 1;
		}
		
		if (WriteStringToStream(outputStream, "H1,OziExplorer CE Route2 File Version 1.0\r\n") != 0) {
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		if(WriteStringToStream(outputStream, "H2,WGS 84\r\n") != 0){
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		if(WriteStringToStream(outputStream , "H3,ForwardRoute,,0\r\n") != 0){
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 2;
		}
		CalcDifference( Point2 , Point3 , diffp23 );
		Point2.Asimut = diffp23.Degrees;
		FullDistance += diffp23.Meters;
		
		int ret;
		int NumberOfInputPoints = 3;
		int NumberOfOutputPoints = 0;
		// The first input point is written before any filtering, so the route starts at the
		// track's start.
		ret = WritePoint(Point1);
		if(ret!=0){
			return 10;
		}else NumberOfOutputPoints++;
		
		// The window is Point1 (last written), Point2 (candidate) and Point3 (next input). When
		// Point2 is kept, the window slides by one. When it is dropped, Point3 replaces it while
		// Point1 stays, so diffp12 is recomputed from the last written point to the new candidate.
		while(true){
			ret = PointFilter(diffp12.Meters, diffp12.Degrees, diffp23.Meters, diffp23.Degrees , Point1.Asimut);
			if( ret != 0){
				//- write
				ret = WritePoint(Point2);
				if(ret!=0){
					return 10;
				}else NumberOfOutputPoints++;
				// Fields are copied instead of swapping references so the three objects stay
				// distinct; ReadNextPoint always fills Point3's object.
				Point1.Lat = Point2.Lat;
				Point1.Long = Point2.Long;
				Point1.LatR = Point2.LatR;
				Point1.LongR = Point2.LongR;
				Point1.Asimut = Point2.Asimut;
				Point2.Lat = Point3.Lat;
				Point2.Long = Point3.Long;
				Point2.LatR = Point3.LatR;
				Point2.LongR = Point3.LongR;
				Point2.Asimut = Point3.Asimut;
				diffp12.Degrees = diffp23.Degrees;
				diffp12.Meters = diffp23.Meters;
				if(ReadNextPoint(Point3) == 0){
					NumberOfInputPoints++;
					//- Calculate difference
					CalcDifference(Point2 , Point3 , diffp23);
					Point2.Asimut = diffp23.Degrees;
					FullDistance += diffp23.Meters;
				}else{
					break;
				}
				
			}else{
				//- skip point2
				Point2.Lat = Point3.Lat;
				Point2.Long = Point3.Long;
				Point2.LatR = Point3.LatR;
				Point2.LongR = Point3.LongR;
				Point2.Asimut = Point3.Asimut;
				//- read to point 3 
				if(ReadNextPoint(Point3) == 0){
					NumberOfInputPoints++;
					CalcDifference( Point1 , Point2 , diffp12);
					CalcDifference( Point2 , Point3 , diffp23 );
					Point2.Asimut = diffp23.Degrees;
					FullDistance += diffp23.Meters;
				}else{
					break;
				}
			}
		}//- while(true)
		// The input has ended with Point2 unwritten. The last point is always written, like the
		// first.
		ret = WritePoint(Point2);
		if(ret!=0){
			return 10;
		}else NumberOfOutputPoints++;
		try{
			outputStream.close();
		}catch(IOException e2){
			// the last buffered records could not be written
			LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
			return 10;
		}
		outputStream = null;

		File outF = new File(OutputDirName + "/" + oFileName + "_F.rt2");
		if(outF == null){
			return 3;
		}else{
			if(outF.exists()){
				outF.delete();
			}
			if(!TmpFileF.renameTo(outF)){
				LogOutput(mActivity.getString(R.string.output_file_rename_error) + "\n");
				return 3;
			}
		}
		LogOutput(mActivity.getString(R.string.forward_route_file_ok) + "\n");
		LogOutput(PointCounter + " " + mActivity.getString(R.string.points_are_saved) + "\n");
		return 0;
	}
	
	/**
	 * Returns -2 with no stream, -3 for a null string and -1 on an I/O error. An empty string
	 * writes nothing and counts as success. getBytes uses the platform charset, and every string
	 * written here is ASCII.
	 */
	private int WriteStringToStream(BufferedOutputStream out , String str){
		if(out == null)return -2;
		if(str == null)return -3;
		if(str.length() < 1)return 0;
		byte[] ss = str.getBytes();
		try{
			out.write(ss , 0 , ss.length);
		}catch(IOException e){
			return -1;
		}
		return 0;
	}
	
	/**
	 * Atomic so a polling thread reads a current count through GetStringCounter.
	 */
	AtomicInteger aiStringCounter = new AtomicInteger();

	/**
	 * Needs '$' first, XORs every byte after it up to '*', and compares the result with the two
	 * hex digits after '*'. For "$AB*03", 0x41^0x42 = 0x03, so it returns 0. ReadString
	 * zero-terminates the line, so a line with no '*' stops at that zero and returns 2.
	 */
	private int CheckSumTest(byte[] Message ){
		int i = 0 , EmbeddedCheckSum = 0 , oklen = Message.length;
		byte CheckSum = 0;
		if(Message[i] != '$'){
			return 1;
		}
		for(i = 1; Message[i] != '*'; i++){
			if(Message[i] == 0){
				return 2;
			}
			CheckSum = (byte) (CheckSum ^ Message[i]);
			if(i+1>=oklen){
				return 3;
			}
		}
		if(++i >= oklen){
			return 4;
		}
		EmbeddedCheckSum = Hex2Int(Message , i);
		// Hex2Int gives 0 both for "00" and for unparseable text, so a 0 is accepted only if the
		// first checksum character is '0'.
		if(EmbeddedCheckSum == 0){
			if(Message[i] != '0')return 3;
		}
		EmbeddedCheckSum &= 0XFF;
		if((CheckSum&0XFF) == EmbeddedCheckSum)return 0;
		return 4;
	}
	/**
	 * Takes up to two characters from offset, stopping at any byte below '0'. "3F" gives 63, and
	 * "7" followed by the zero terminator gives 7. A parse failure or an out-of-range offset gives
	 * 0.
	 */
	private int Hex2Int(byte[] Message , int offset){
		byte[] ss = {0x20,0x20};
		int i = offset;
		int r = 0;
		if(i<Message.length){
			if(Message[i] >= '0'){
				ss[0] = Message[i];
				if(i<(Message.length-1) && Message[i+1] >= '0'){
					ss[1] = Message[i+1];
				}
				String q = new String(ss);
				try{
					r = Integer.parseInt(q.trim() , 16);
				}catch(Exception e){
					r = 0;
				}
			}
		}
		return r;
	}
	
	// Reads one line, skipping leading 0x00/CR/LF bytes; the rest of an overlong line is discarded
	int ReadString(BufferedInputStream in , byte[] buffer , int maxlen){
		int len = 0 , sym = 0;
		boolean test_first = true;
		while(test_first){
			try {
				sym = in.read();
			} catch (IOException e) {
				sym = -1;
			}
			if(sym < 0)return -1;
			if(sym != 0 && sym != 0x0d && sym != 0x0a)test_first = false;
		}
		len = 0;
		buffer[len++] = (byte)(sym&0xFF);
		while(len < maxlen){
			sym = -1;
			try {
				sym = in.read();
			} catch (IOException e) {
			}
			// EOF also ends a line, so a last line with no CR/LF is returned too.
			if(sym < 0 || sym == 0 || sym == 0x0d || sym == 0x0a){
				buffer[len] = 0;
				return len;
			}
			buffer[len++] = (byte)(sym&0xFF);
		}
		// The line reached maxlen, so the remaining bytes up to the terminator are consumed; the
		// next call then starts at a fresh line.
		test_first = true;
		while(test_first){
			sym = -1;
			try {
				sym = in.read();
			} catch (IOException e) {
			}
			if(sym < 0 || sym == 0 || sym == 0x0d || sym == 0x0a)test_first = false;
		}
		return len;
		
	}
	
	// 180 / 2^31 degrees per unit
	final static double math_coeff = 8.381903171539307e-08;
	
	/**
	 * Example: 2^30 units times 180/2^31 gives 90.0 degrees.
	 */
	double GpsToDeg(int val){
		return val * math_coeff;
	}
	/**
	 * Shared scratch buffer for ReadString lines (at most 150 bytes plus terminator), MPS headers,
	 * track names and skipped point bytes.
	 */
	byte[] TmpStr = new byte[160];
	/**
	 * Returns 0 with Point filled, and nonzero when no further point can be read, which DoFilter
	 * treats as end of input. GPX retries here while its parser reports a skippable tag; the PLT
	 * and NMEA wrappers retry inside themselves.
	 */
	int ReadNextPoint(Plt_Point Point){
		int rez;
		
		switch(InputFileType){
		case FILETYPE_GPX:
			byte[] buffer = new byte[1002];
			while(true){
				rez = ReadNextPointGpx(inputStream , buffer , Point);
				if(rez > 0){
					continue;
				}else if(rez < 0){
					return -1;
				}else return 0;
			} 

		case FILETYPE_MPS:
			rez = ReadNextPointMps(inFile , Point);
			break;
		case FILETYPE_PLT:
			rez = ReadNextPointPlt(inputStream , Point);
			break;
		case FILETYPE_NMEA:
			rez = ReadNextPointNmea(inputStream , Point);
			break;
		default:
			rez = -100;
			break;
		}
		
		return rez;
	}
	/**
	 * A positive code from ReadNextPointPltEx means the line was skipped (too short, missing or
	 * out-of-range fields), so the next line is tried. A negative code means end of input.
	 */
	int ReadNextPointPlt(BufferedInputStream in , Plt_Point Point){
		int rez;
		while(true){
			rez = ReadNextPointPltEx(in , Point);
			if(rez > 0){
				continue;
			}else if(rez < 0){
				return -1;
			}else return 0;
		}
	}
	
	int ReadNextPointPltEx(BufferedInputStream in , Plt_Point Point){
		int len;
		String Message = "";
		
		len = ReadString(in , TmpStr , 150);
		if(len < 0)return -1;
		if(len < 2)return 1;
		
		try {
			Message = new String(TmpStr , 0 , len , "US-ASCII");
		} catch (Exception e) {
		}
		// The first two comma fields are latitude and longitude: "55.75,37.61,0,..." gives 55.75
		// and 37.61.
		TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(',');
		ss.setString(Message);
		String lats = ss.next();
		String longs = ss.next();
		if(lats == null)return 2;
		if(lats.length() < 1)return 2;
		if(longs == null)return 2;
		if(longs.length() < 1)return 2;
		Point.Lat = atod(lats);
		if(Point.Lat > 100.0)return 3;
		if(Point.Lat < -100.0)return 3;
		Point.Long = atod(longs);
		if(Point.Long > 370.0)return 3;
		if(Point.Lat < -370.0)return 3;
		Point.LatR = Point.Lat*0.0174532925199432957692222;
		Point.LongR = Point.Long*0.0174532925199432957692222;
		return 0;
	}

	/**
	 * Same retry contract as ReadNextPointPlt: sentences that are not accepted are skipped until a
	 * fix is parsed or input ends.
	 */
	int ReadNextPointNmea(BufferedInputStream in , Plt_Point Point){
		int rez;
		while(true){
			rez = ReadNextPointNmeaEx(in , Point);
			if(rez > 0){
				continue;
			}else if(rez < 0){
				return -1;
			}else return 0;
		}
	}
	
	int ReadNextPointNmeaEx(BufferedInputStream in , Plt_Point Point){
		int len , error , degrees;
		String reststr = "";
		String Message = "";
		
		len = ReadString(in , TmpStr , 150);
		if(len < 0)return -1;
		// Accepts only "$G?RMC," sentences of at least 7 bytes whose checksum matches and whose
		// status field is "A"; anything else returns a positive skip code.
		if(len < 7)return 1;
		
		try {
			Message = new String(TmpStr , 0 , len , "US-ASCII");
		} catch (Exception e) {
		}
		if(Message.charAt(0) != '$')return 1;
		if(Message.charAt(1) != 'G')return 1;
		reststr = Message.substring(3);
		if(!reststr.startsWith("RMC,"))return 1;
		// Checked on TmpStr, the raw bytes ReadString zero-terminated.
		error = CheckSumTest(TmpStr);
		if(error != 0)return 2;
//- check lat		
		TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(',');
		ss.setString(Message);
		// The first next() returns the sentence name and the second the time field; the status
		// field comes after them.
		reststr = ss.next();
		reststr = ss.next();
		if(reststr == null)return 3;
		reststr = ss.next();
		if(reststr == null)return 3;
		if(reststr.equals("A") == false)return 10;
		reststr = ss.next();
		if(reststr == null)return 3;
		if(reststr.length() < 3)return 3;
		// Latitude is ddmm.mmm: "4807.038" gives 48 + 7.038/60 = 48.1173.
		degrees = atoi2(reststr);
		reststr = reststr.substring(2);
		Point.Lat = degrees + atod(reststr) / 60.;
		reststr = ss.next();
		if(reststr == null)return 3;
		if(reststr.equals("S")){
			Point.Lat = -Point.Lat;
		}else if(reststr.equals("N")){
		}else return 3;
//- check long		
		reststr = ss.next();
		if(reststr == null)return 3;
		if(reststr.length() < 4)return 3;
		// Longitude is dddmm.mmm: "01131.000" gives 11 + 31/60 = 11.5167. The length checks above
		// make the three-digit read stay inside the string.
		degrees = atoi3(reststr);
		reststr = reststr.substring(3);
		Point.Long = degrees + atod(reststr) / 60.;
		reststr = ss.next();
		if(reststr == null)return 4;
		if(reststr.equals("W")){
			Point.Long = -Point.Long;
		}else if(reststr.equals("E")){
		}else return 4;

		if(Point.Lat > 100.0)return 3;
		if(Point.Lat < -100.0)return 3;
		if(Point.Long > 370.0)return 3;
		if(Point.Lat < -370.0)return 3;
		Point.LatR = Point.Lat*0.0174532925199432957692222;
		Point.LongR = Point.Long*0.0174532925199432957692222;
		return 0;
	}
	/**
	 * Reads up to three leading digits, stopping at the first non-digit: "0113" gives 11, "7x"
	 * gives 7. charAt beyond the string's end would throw, so callers pass strings of at least
	 * four characters.
	 */
	int atoi3(String str){
		if(str == null)return 0;
		if(str.length()< 1)return 0;
		int i , r;
		i = str.charAt(0);
		if(i < 0x30)return 0;
		if(i > 0x39)return 0;
		r = i-0x30;
		i = str.charAt(1);
		if(i < 0x30)return r;
		if(i > 0x39)return r;
		r = r*10 + i-0x30;
		i = str.charAt(2);
		if(i < 0x30)return r;
		if(i > 0x39)return r;
		r = r*10 + i-0x30;
		return r;
	}
	/**
	 * Two-digit version of atoi3: "4807" gives 48; callers pass at least three characters.
	 */
	int atoi2(String str){
		if(str == null)return 0;
		if(str.length()< 1)return 0;
		int i , r;
		i = str.charAt(0);
		if(i < 0x30)return 0;
		if(i > 0x39)return 0;
		r = i-0x30;
		i = str.charAt(1);
		if(i < 0x30)return r;
		if(i > 0x39)return r;
		r = r*10 + i-0x30;
		return r;
	}
	/**
	 * Finds the first digit, extends over digits, '.', 'e', 'E', '+' and '-', and parses from the
	 * start of the string to that point. A leading '-' or whitespace therefore survives ("-12.5\""
	 * gives -12.5), but any other prefix makes parsing fail and gives 0 ("x12" gives 0).
	 */
	double atod(String str1){
		if(str1 == null)return 0.;
		if(str1.length() < 1)return 0.;
		
		// The appended space makes sure a number reaching the end of the input still meets a
		// terminating character.
		String str = str1 + " ";
		
		int len , start , pnt;
		double result;
		char sym;
		
		len = str.length();
		start = 0;
		while(start < len){
			pnt = start+1;
			sym = str.charAt(start);
			start = pnt;
			if(sym < '0')continue;
			if(sym > '9')continue;
			while(pnt < len){
				sym = str.charAt(pnt);
				if(sym >= '0' && sym <= '9'){
					pnt++;
				}else{
					if(sym == '.'){
						pnt++;
					}else if(sym == 'e' || sym == 'E'){
						pnt++;
					}else if(sym == '-'){
						pnt++;
					}else if(sym == '+'){
						pnt++;
					}else{
						result = 0.;
						try{
							result = Double.parseDouble(str.substring(0 , pnt));
						}catch(NumberFormatException e){
							result = 0.;
						}
						return result;
					}
				}
			}
			result = 0.;
			try{
				result = Double.parseDouble(str.substring(0 , pnt));
			}catch(NumberFormatException e){
				result = 0.;
			}
			return result;
		}
		return 0.;
	}

	/**
	 * Returns 1 to keep Point2 and 0 to drop it. Point2 is dropped when both adjacent legs are
	 * shorter than MinMeters. It is kept when the leg from the last written point exceeds
	 * MaxMeters or when the bearing to Point3 turns more than MaxDegrees from Asimut1. Otherwise
	 * it is kept only when its sideways offset exceeds MaxOrtMeters.
	 */
	int PointFilter(double Meters12 , double Degrees12 , double Meters23 , double Degrees23 , double Asimut1){
		double ddiff , orterror;
		if( Meters12 < MinMeters && Meters23 < MinMeters )return 0;
		if( Meters12 > MaxMeters )return 1;
		
		ddiff = Math.abs(Degrees23 - Asimut1);
		// Differences wrap around the circle: bearings 170 and -170 differ by 340, which becomes
		// 20.
		if(ddiff > 180.0)ddiff = 360.0 - ddiff;
		if(ddiff > MaxDegrees)return 1;
		
		ddiff = Math.abs( Degrees12 - Asimut1);
		if(ddiff > 180.0)ddiff = 360.0 - ddiff;
		// Sideways offset of the candidate from the reference line: 100 m at 10 degrees gives
		// 100*tan(10°) = 17.6 m, so MaxOrtMeters 15 keeps the point and 20 drops it.
		orterror = Meters12 * Math.tan(Math.PI / 180.0 * ddiff);
		if(orterror > MaxOrtMeters)return 1;
		return 0;
	}
	
	/**
	 * Distance uses the spherical law of cosines: Eang is the cosine of the central angle, and the
	 * angle in radians times the constant gives meters. From (0,0) to (0,1) the angle is 0.017453
	 * rad, which gives about 111196 m, with bearing acos(0) = 90.
	 */
	private void CalcDifference(Plt_Point Point1 , Plt_Point Point2 , Diff_Point diff){
		double Eang , ang;
		Eang = Math.sin(Point1.LatR) * Math.sin(Point2.LatR) + Math.cos(Point1.LatR) * Math.cos(Point2.LatR) * Math.cos(Point1.LongR - Point2.LongR);
		// Rounding can push Eang just above 1 for nearly equal points, where acos would return
		// NaN; the distance is taken as 0 instead.
		if(Eang > 1.0){
			ang = 0.0;
		}else{
			ang = Math.acos(Eang);
		}
		diff.Meters = Math.abs(ang*6371032.0);
		diff.Degrees = 0.0;
		// With equal longitudes the bearing formula would divide by a zero sine, so the bearing is
		// set directly: 0 heading north, 180 heading south.
		if(Math.abs(Point2.LongR - Point1.LongR) < 1.E-6){
			if(Point1.LatR > Point2.LatR){
				diff.Degrees = 180.0;
			}
		}else{
			double cAz = (Math.sin(Point2.LatR) - Math.sin(Point1.LatR) * Eang) / (Math.cos(Point1.LatR) * Math.sqrt(1.-Eang*Eang));
			diff.Degrees = 180.0 / Math.PI * Math.acos(cAz);
			// acos gives only 0..180, so westward legs are negated to get -180..0.
			if(Math.sin(Point2.LongR - Point1.LongR) < 0.0){
				diff.Degrees = -diff.Degrees;
			}
		}
	}
	
	/**
	 * The counter is incremented first, so the first waypoint is RW000001. Locale.US keeps '.' as
	 * the decimal separator. Counter 1, lat 55.75 and long 37.61 give "W,RW000001, 55.750000,
	 * 37.610000,0\r\n", 37 bytes.
	 */
	int WritePoint(Plt_Point Point){
		String Str;
		
		PointCounter++;
		try{
			Str = String.format(Locale.US, "W,RW%06d,%10.6f,%11.6f,0\r\n" , PointCounter , Point.Lat , Point.Long);
		}catch(IllegalFormatException e){
			LogOutput("Invalid format exception! \n");
			return 1;
		}
		if( WriteStringToStream(outputStream ,Str) == 0 )return 0;
		LogOutput(mActivity.getString(R.string.output_file_write_error) + "\n");
		return 2;
	}

	/**
	 * Reads tags until one contains "trkpt" but not "/trkpt", so closing tags and other elements
	 * are passed over. A tag under 5 bytes returns 1, and ReadNextPoint calls again. Each number
	 * starts at the first '-' or digit after "lat" or "lon": 'trkpt lat="48.2" lon="16.37"' gives
	 * 48.2 and 16.37.
	 */
	int ReadNextPointGpx(BufferedInputStream in , byte[] Buffer , Plt_Point Point)
	{	
		String Message = null;
		int i;
		int len , sym;
		
		while(true){
			len = ReadTag(in , Buffer , 1000);
			if( len < 0)return -1;
			if( len < 5)return 1;
			Message = "";
			try {
				Message = new String(Buffer , 0 , len , "US-ASCII");
			} catch (Exception e) {
			}
			i = Message.indexOf("trkpt");
			if( i >= 0){
				i = Message.indexOf("/trkpt");
				if( i < 0){
					break;
				}
			}
		}
		i = Message.indexOf("lat");
		if( i < 0){
			return 3;
		}
		for(i += 3; i < len; i++){
			sym = Message.charAt(i);
			if(sym == '-' || sym >= '0' && sym <= '9'){
				break;
			}
		}
		if( i >= len ){
			return 2;
		}
		Point.Lat = atod(Message.substring(i));
		if( Point.Lat > 100.0 ){
			return 3;
		}
		if( Point.Lat < -100.0){
			return 3;
		}
		i = Message.indexOf("lon");
		if( i < 0){
			return 3;
		}
		for(i += 3; i < len; i++){
			sym = Message.charAt(i);
			if(sym == '-' || sym >= '0' && sym <= '9'){
				break;
			}
		}
		if( i >= len ){
			return 2;
		}
		Point.Long = atod(Message.substring(i));
		if( Point.Long > 370.0 ){
			return 3;
		}
		if( Point.Lat < -370.0){
			return 3;
		}
		Point.LatR = Point.Lat*0.0174532925199432957692222;
		Point.LongR = Point.Long*0.0174532925199432957692222;
		
		return 0;
	}
	
	/**
	 * Skips to the next '<' and copies bytes up to the matching '>' (not stored), stopping after
	 * maxlen-2 bytes. Returns the copied length with a zero after it, or -1 when input ends before
	 * a '<'.
	 */
	int ReadTag(BufferedInputStream in , byte[] buff , int maxlen){
		boolean test_closetag = false;
		int len = 0 , sym = -1;
		
		buff[0] = 0;
		buff[maxlen-1] = 0;

		do{
			sym = -1;
			try {
				sym = in.read();
			} catch (IOException e) {
			}
			if(sym < 0) return -1;
		}while(sym != '<');
		len = 0;
		test_closetag = false;
		while(!test_closetag){
			if(len >= maxlen-2)break;
			sym = -1;
			try {
				sym = in.read();
			} catch (IOException e) {
			}
			if(sym == '>'){
				test_closetag = true;
			}else{
				buff[len++] = (byte)(sym&0xFF);
			}
		}
		buff[len] = 0;
		return len;

	}
	
	//- MPS parameters
	private int MpsState = MPS_READ_IDLE;
	public static final int MPS_READ_IDLE = 0;
	public static final int MPS_READ_TRACK_FOUND = 1;
	public static final int MPS_READ_TRACK_PROCESSING = 2;
	private int mpsTrackCounter = 0;
	private int NextMpsOffset;
	/**
	 * Returns -1 when no further track record exists or a read fails. NextMpsOffset and MpsState
	 * carry the position between calls.
	 */
	int ReadNextPointMps(RandomAccessFile in , Plt_Point Point){
		if( MpsState == MPS_READ_IDLE ){
			if(SkipToNextMpsTrack(in) < 0)return -1;
			MpsState = MPS_READ_TRACK_FOUND;
		}
		int rez = GetNextMpsTrackPoint(in , Point);
		if(rez < 0){
			LogOutput(mActivity.getString(R.string.input_file_read_error) + " \n");
			return -1;
		}
		// A track with no points fills nothing, so the point comes from the next track.
		if(rez > 0)return ReadNextPointMps(in , Point);
		return 0;
	}
	
	/**
	 * Each record is a 4-byte little-endian length, a type byte and len further bytes, so the next
	 * record starts len+5 bytes later. Length bytes 14 00 00 00 give readInt 0x14000000, reversed
	 * to 20, so from offset 6 the next record is at 31. The loop stops after a type byte 'T',
	 * leaving the file positioned just after it.
	 */
	int SkipToNextMpsTrack(RandomAccessFile in){
		int sym , len;
		do{
			try{
				in.seek(NextMpsOffset);
			}catch(IOException e1){
				return -1;
			}
			try{
				len = in.readInt();
			}catch(IOException e1){
				return -1;
			}
			len = Integer.reverseBytes(len);
			NextMpsOffset += (len+5);
			// A zero-length record is stepped over without reading its type byte.
			if(len == 0){
				sym = '.';
			}else{
				sym = -1;
				try{
					sym = in.read();
				}catch(IOException e1){
				}
				if(sym < 0){
					return -3;
				}
			}
		}while(sym != 'T');
		return 0;
	}
	
	/**
	 * Returns 0 with a point, 1 for a track with no points (state back to IDLE) and negative codes
	 * for truncated data. After the last point of a track the state returns to IDLE, so the next
	 * call seeks the following record from NextMpsOffset.
	 */
	int GetNextMpsTrackPoint(RandomAccessFile in , Plt_Point Point){
		int sym , len;
		int lon0 , lat0;
		
		if( MpsState == MPS_READ_IDLE )return -10;
		if( MpsState == MPS_READ_TRACK_FOUND){
			len = 0;
			// The zero-terminated name is collected into TmpStr; more than 150 bytes without a
			// zero gives -3.
			while(true){
				sym = -1;
				try{
					sym = in.read();
				}catch(IOException e1){
				}
				if(sym < 0){
					return -2;
				}
				if(sym == 0){
					break;
				}else{
					TmpStr[len++] = (byte)(sym&0xFF);
					if(len > 150){
						return -3;
					}
				}
			}
			TmpStr[len] = 0;
			byte[] ss = new byte[5];
			len = -1;
			try{
				len = in.read(ss , 0 , 5);
			}catch(IndexOutOfBoundsException e2){
			}catch(IOException e1){
			}
			if(len != 5){
				return -4;
			}
			try {
				// Point count, stored little-endian like the other integers, hence reverseBytes.
				mpsTrackCounter = in.readInt();
			} catch (IOException e) {
				return -5;
			}
			mpsTrackCounter = Integer.reverseBytes(mpsTrackCounter);
			if(mpsTrackCounter < 0)return -6;
			if(mpsTrackCounter == 0){
				MpsState = MPS_READ_IDLE;
				return 1;
			}
			MpsState = MPS_READ_TRACK_PROCESSING;
		}
		if(mpsTrackCounter != 0){
			try {
				// Each point is a little-endian latitude then longitude in GpsToDeg units,
				// followed by 23 bytes that are read and not used.
				lat0 = in.readInt();
			} catch (IOException e) {
				return -7;
			}
			lat0 = Integer.reverseBytes(lat0);
			try {
				lon0 = in.readInt();
			} catch (IOException e) {
				return -8;
			}
			lon0 = Integer.reverseBytes(lon0);
			Point.Lat = GpsToDeg(lat0);
			Point.Long = GpsToDeg(lon0);
			Point.LatR = Point.Lat*0.0174532925199432957692222;
			Point.LongR = Point.Long*0.0174532925199432957692222;
			len = -1;
			try{
				len = in.read(TmpStr , 0 , 23);
			}catch(IndexOutOfBoundsException e2){
			}catch(IOException e1){
			}
			if(len != 23)return -9;
			mpsTrackCounter--;
		}
		if(mpsTrackCounter<=0){
			MpsState = MPS_READ_IDLE;
		}
		return 0;
	}

}
