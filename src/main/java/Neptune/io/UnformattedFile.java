/*
 * Reads values from a binary file record by record: readRecord loads the whole next record into a
 * little-endian buffer, and every typed read takes its bytes from that buffer in order. A read
 * that would pass the end of the loaded record throws, so calls must follow the record's layout
 * and must open each record with readRecord or skipRecord first.
 */
package Neptune.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reader of Fortran sequential unformatted files: each record is a 4-byte
 *  length, the data and the length again, little-endian (files written on PCs).
 *  readRecord opens the next record; the other reads take values from it.
 */
public class UnformattedFile{
    DataInputStream in;
    /**
     * Empty until the first readRecord, so any read before it throws EOFException.
     */
    ByteBuffer record = ByteBuffer.allocate(0);

    public UnformattedFile(String name) throws IOException{
	in = new DataInputStream(new BufferedInputStream(new FileInputStream(name)));
    }
    /** Open the next record, passing over what is left of the current one.
     *  @param expectedBytes a hint only, not checked
     *  @return the record length in bytes
     */
    public int readRecord(int expectedBytes) throws IOException{
	int n = marker();
	byte[] b = new byte[n];
	in.readFully(b);
	// The trailing length is read only to step past it; its value is not compared.
	marker();
	record = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	return n;
    }
    public void skipRecord(int expectedBytes) throws IOException{
	readRecord(expectedBytes);
	// Emptied so that reads after a skip fail instead of returning the skipped data.
	record = ByteBuffer.allocate(0);
    }
    int marker() throws IOException{
	byte[] b = new byte[4];
	in.readFully(b);
	return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    void need(int n) throws IOException{
	// Checked before reading, so a failing read leaves the buffer position unchanged.
	if(record.remaining() < n) throw new EOFException("Read past the end of the record");
    }
    public int readInteger() throws IOException{
	need(4);
	return record.getInt();
    }
    public int[] readIntegers(int n) throws IOException{
	int[] r = new int[n];
	for(int i=0;i<n;i++) r[i] = readInteger();
	return r;
    }
    public double readReal() throws IOException{
	need(4);
	// A four-byte float, widened to double.
	return record.getFloat();
    }
    public double[] readReals(int n) throws IOException{
	double[] r = new double[n];
	for(int i=0;i<n;i++) r[i] = readReal();
	return r;
    }
    public double readDReal() throws IOException{
	need(8);
	return record.getDouble();
    }
    public String readString(int nBytes) throws IOException{
	need(nBytes);
	byte[] b = new byte[nBytes];
	record.get(b);
	// ISO-8859-1 maps each byte to one char, so the string has exactly nBytes characters, trailing
	// blanks included.
	return new String(b, "ISO-8859-1");
    }
}
