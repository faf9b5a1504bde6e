/*
 * Builds page streams by hand with DataOutputStream. It checks how BinaryReader reads the header
 * of versions 4 to 6, marks nested and labelled records, and refuses broken input with an
 * IOException.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BinaryReaderTest {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    // A header of this version named "Page"; extraFlags is 9 and reserved 10 where it has them.
    void header(int version) throws IOException {
	out.writeByte(version);
	out.writeInt(1);
	// Going by the assertions, the shorts 2, 4, 7 and 8 come back as count, depth, maxHeight and
	// pageSize; the other values written here are not checked.
	for (int n : new int[] { 2, 0, 3, 4, 0 }) out.writeShort(n);
	out.writeInt(0);
	for (int n : new int[] { 5, 6, 7, 0, 8 }) out.writeShort(n);
	if (version > 4) out.writeShort(9);
	if (version > 5) out.writeByte(10);
	out.writeUTF("Page");
    }

    /**
     * The header is always read first, so the tests start straight at readNext.
     */
    BinaryReader reader() throws IOException {
	BinaryReader reader = new BinaryReader(new ByteArrayInputStream(bytes.toByteArray()));
	reader.readHeader();
	return reader;
    }

    @Test
    public void readsTheHeaderFieldsOfEachVersion() throws Exception {
	for (int version = 4; version <= 6; version++) {
	    bytes.reset();
	    header(version);
	    BinaryReader reader = reader();
	    assertEquals("Page", reader.name);
	    assertEquals(2, reader.count);
	    assertEquals(4, reader.depth);
	    assertEquals(7, reader.maxHeight);
	    assertEquals(8, reader.pageSize);
	    // A field that the version lacks reads as 0.
	    assertEquals(version > 4 ? 9 : 0, reader.extraFlags);
	    assertEquals(version > 5 ? 10 : 0, reader.reserved);
	}
    }

    @Test
    public void nestsTheRecordAfterPlusAndMarksOneFieldPending() throws Exception {
	header(6);
	// A 'T' record is a short length followed by that many raw bytes, and the '+' before it sets
	// nested on it.
	out.writeByte('+');
	out.writeByte('T');
	out.writeShort(2);
	out.write("ok".getBytes());
	out.writeByte('C');
	out.writeByte('A');
	out.writeUTF("Nama");
	for (int i = 0; i < 2; i++) {
	    out.writeByte('x');
	    out.writeUTF("nama");
	    out.writeUTF("");
	}
	BinaryReader reader = reader();
	ParseState state = reader.readNext();
	assertTrue(state.nested);
	assertEquals("ok", new String(state.charBuffer, 0, state.stringLength));
	reader.readNext();
	assertEquals("Nama", reader.readNext().label);
	assertTrue(reader.readNext().pendingLabel);
	// Only the first field after the 'A' label is flagged pending. Past the last record, readNext
	// gives tag '-' and hasMore turns false.
	assertFalse(reader.readNext().pendingLabel);
	assertEquals('-', reader.readNext().tag);
	assertFalse(reader.hasMore);
    }

    @Test
    public void refusesAShortExtensionAndATooLongString() throws Exception {
	header(6);
	out.writeByte('\\');
	out.writeShort(1);
	out.writeShort(10);
	// A '\\' record whose data stops after three bytes must fail.
	out.write(new byte[3]);
	expectFailure(reader());
	bytes.reset();
	header(6);
	out.writeByte('T');
	// A text length of 1537 must be refused.
	out.writeShort(1537);
	out.write(new byte[1537]);
	expectFailure(reader());
    }

    static void expectFailure(BinaryReader reader) {
	try {
	    reader.readNext();
	    fail();
	} catch (IOException e) {
	    // as expected
	}
    }
}
