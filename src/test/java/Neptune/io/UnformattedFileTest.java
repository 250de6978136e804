/*
 * Writes three little-endian Fortran records by hand and checks UnformattedFile against them.
 * readRecord returns the record's byte length, and typed reads walk through that record. Any
 * unread words are passed over by the next readRecord, and reading past the record or past the
 * file throws EOFException.
 */
package Neptune.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnformattedFileTest{
    static void record(FileOutputStream out, ByteBuffer data) throws Exception{
	byte[] b = new byte[data.position()];
	// flip sets the limit to the bytes actually put, so a larger allocation adds no padding.
	data.flip().get(b);
	ByteBuffer m = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length);
	out.write(m.array());
	out.write(b);
	out.write(m.array());
    }
    @Test
    void readsLittleEndianRecords(@TempDir File dir) throws Exception{
	File f = new File(dir, "u.bin");
	try(FileOutputStream out = new FileOutputStream(f)){
	    record(out, ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(7).putFloat(1.5f).put("abcd".getBytes()).putInt(9));
	    record(out, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(2.25));
	    record(out, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(1f).putFloat(2f));
	}
	UnformattedFile uf = new UnformattedFile(f.getPath());
	// 16 bytes: one int, one float, four characters and one int.
	assertEquals(16, uf.readRecord(4));
	assertEquals(7, uf.readInteger());
	assertEquals(1.5, uf.readReal());
	assertEquals("abcd", uf.readString(4));
	// the unread last word is passed over
	assertEquals(8, uf.readRecord(0));
	assertEquals(2.25, uf.readDReal());
	// The 8-byte record is used up, so this int read must fail rather than run into the next
	// record.
	assertThrows(EOFException.class, () -> uf.readInteger());
	uf.readRecord(4);
	assertEquals(2.0, uf.readReals(2)[1]);
	// All three records have been read, so no fourth one exists.
	assertThrows(EOFException.class, () -> uf.readRecord(0));
    }
}
