/*
 * Writes Fortran sequential records for the binary library tests. The methods i, f, d and s append
 * ints, 4-byte floats, doubles and space-padded text to one shared buffer. end then frames the
 * buffered bytes with their length before and after, and clears the buffer for the next record.
 * header and parameters are fixed record layouts built from those calls.
 */
package Neptune.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes Fortran sequential unformatted records (little-endian) for the binary library tests. */
class Records implements AutoCloseable{
    FileOutputStream out;
    /**
     * One record can hold at most 65536 bytes; putting more throws from the ByteBuffer.
     */
    ByteBuffer b = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

    Records(File f) throws IOException{
	out = new FileOutputStream(f);
    }
    Records i(int... v){
	for(int x : v) b.putInt(x);
	return this;
    }
    Records f(double... v){
	// Values are narrowed to float, so 1e-5 is stored as the nearest float.
	for(double x : v) b.putFloat((float)x);
	return this;
    }
    Records d(double... v){
	for(double x : v) b.putDouble(x);
	return this;
    }
    Records s(String t, int n){
	// Pads t on the right to n characters. A longer t is written whole, which shifts every later
	// field.
	b.put(String.format("%-" + n + "s", t).getBytes());
	return this;
    }
    /** Ends the record: length, data, length. */
    Records end() throws IOException{
	// The marker counts only the data bytes: four ints give 16, written once before and once after
	// them.
	byte[] m = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.position()).array();
	out.write(m);
	out.write(b.array(), 0, b.position());
	out.write(m);
	b.clear();
	return this;
    }
    /** AMPX header: tape, nnuc, igm, iftg, msn, ipm, 4 zeros, 400-char title. */
    Records header(int nnuc, int igm, int ipm, String title) throws IOException{
	return i(1, nnuc, igm, igm, 0, ipm, 0, 0, 0, 0).s(title, 400).end();
    }
    /** AMPX nuclide parameter record of 50 words, no Bondarenko or resolved data. */
    Records parameters(String desc, int nucid, int num1dn, int nNeutScat, int num1dg, int nGamScat) throws IOException{
	return s(desc, 72).i(nucid, 0, 0, num1dn, nNeutScat, 0, num1dg, nGamScat, 0, 0).f(0, 0).i(new int[20]).end();
    }
    public void close() throws IOException{
	out.close();
    }
}
