/*
 * Round-trips MIME directory objects (vCard, VTODO, VCALENDAR) through MimeDirReader,
 * MimeDirObject.parse and LineWriter. Each component type must be registered with
 * ComponentRegistry before it can be parsed. The checks cover unfolding, decoding of
 * quoted-printable and Base64 values, normalised parameters on write, escaping, folding at 75
 * octets, strict versus tolerant handling of unknown properties, and long-range times past 2038.
 * The in, write and first helpers turn text into input, serialise an object as UTF-8 text, and
 * take the content line of the first property with a name.
 */
package org.dmfs.mimedir;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.dmfs.mimedir.exceptions.FormatException;
import org.dmfs.mimedir.exceptions.PropertyException;
import org.dmfs.mimedir.icalendar.DateTimeEntity;
import org.dmfs.mimedir.icalendar.LongRangeTime;
import org.dmfs.mimedir.icalendar.VCalendar;
import org.dmfs.mimedir.icalendar.VTodo;
import org.dmfs.mimedir.vcard.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeDirTest
{
	/**
	 * The bytes expected from the PHOTO value /9j/4A== below; written back, they must give the
	 * same Base64 text.
	 */
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 };

	private static ByteArrayInputStream in(String text)
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Serialises through LineWriter, which folds the lines and ends them with CRLF, as the
	 * expected strings show.
	 */
	private static String write(MimeDirObject object) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		object.write(new LineWriter(out));
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static ContentLine first(Component component, String name)
	{
		// Takes the first property of that name; it fails if the component has none.
		return ((Property) component.getProperties(name).get(0)).content;
	}

	@Test
	public void vCardIsReadDecodedAndWrittenBack() throws Exception
	{
		ComponentRegistry.register("VCARD", VCard.class);
		// The input mixes a folded TEL line, a bare HOME type parameter, an escaped comma and a
		// quoted-printable NOTE with a soft line break. It is followed by a second, LF-only card
		// in the same stream.
		MimeDirReader reader = new MimeDirReader(in("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\nN:Doe;Jane;;;\r\n"
			+ "item1.EMAIL;type=INTERNET:jane@example.com\r\nTEL;TYPE=HOME:+1 55\r\n 5 1000\r\nTEL;HOME;X-FOO:+1 555 2000\r\n"
			+ "ADR;TYPE=WORK:;;1 Main St\\, Apt 2;Springfield;;12345;USA\r\nCATEGORIES:friends,work\r\nPHOTO;JPEG;BASE64:/9j/4A==\r\n"
			+ "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:one=0D=0Atwo =C3=\r\n=A4\r\nEND:VCARD\r\n"
			+ "BEGIN:VCARD\nNICKNAME:jd\nEND:VCARD\n"));
		VCard card = (VCard) MimeDirObject.parse(reader, 0);

		// Parameter names are matched without regard to case: the input has type, and the lookup
		// uses Type.
		assertEquals("INTERNET", first(card, "EMAIL").getParameter("Type"));
		// Unfolding drops the CRLF and the one leading space: "+1 55" and "5 1000" join into "+1
		// 555 1000".
		assertEquals("+1 555 1000", first(card, "TEL").getValue());
		// The bare HOME parameter is written back as TYPE=HOME, and X-FOO is kept.
		assertEquals("TEL;TYPE=HOME;X-FOO:+1 555 2000", card.getProperties("TEL").get(1).toString());
		assertEquals("Doe;Jane;;;", first(card, "N").getValue());
		assertEquals(";;1 Main St\\, Apt 2;Springfield;;12345;USA", first(card, "ADR").getValue());
		assertEquals("friends,work", first(card, "CATEGORIES").getValue());
		assertArrayEquals(JPEG, first(card, "PHOTO").getBytes());
		// The encoded CR LF (=0D=0A) is stored as an escaped \n. =C3= followed by the soft break
		// and =A4 decodes as UTF-8 to ä.
		assertEquals("one\\ntwo \u00e4", first(card, "NOTE").getValue());

		// Properties keep their input order. PHOTO parameters are written as
		// ENCODING=BASE64;TYPE=JPEG, NOTE loses its quoted-printable parameters, and PRODID is
		// added before END.
		assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Jane Doe\r\nN:Doe;Jane;;;\r\nitem1.EMAIL;type=INTERNET:jane@example.com\r\n"
			+ "TEL;TYPE=HOME:+1 555 1000\r\nTEL;TYPE=HOME;X-FOO:+1 555 2000\r\nADR;TYPE=WORK:;;1 Main St\\, Apt 2;Springfield;;12345;USA\r\n"
			+ "CATEGORIES:friends,work\r\nPHOTO;ENCODING=BASE64;TYPE=JPEG:/9j/4A==\r\nNOTE:one\\ntwo \u00e4\r\n"
			+ "PRODID:-//dmfs.org//mimedir.vcard//EN\r\nEND:VCARD\r\n", write(card));

		// a vCard lacking the required properties gets them on write only
		VCard bare = (VCard) MimeDirObject.parse(reader, 0);
		// appendLines lists only the properties that are present.
		assertEquals(Arrays.asList("BEGIN:VCARD", "NICKNAME:jd", "END:VCARD"), bare.appendLines(new ArrayList()));
		// On write, the missing VERSION, PRODID, FN and N are appended after the existing
		// properties, with FN and N empty.
		assertEquals("BEGIN:VCARD\r\nNICKNAME:jd\r\nVERSION:3.0\r\nPRODID:-//dmfs.org//mimedir.vcard//EN\r\nFN:\r\nN:\r\nEND:VCARD\r\n",
			write(bare));
		// The reader is used up after the second card, so parse returns null instead of throwing.
		assertNull(MimeDirObject.parse(reader, 0));
	}

	@Test
	public void vCardEntitiesAreEscapedAndFolded() throws Exception
	{
		VCard card = new VCard(0);
		// Semicolon, comma, backslash and newline must each be escaped on output.
		card.addProperty(VCard.createEntity("", "NOTE", "a;b,c\\d\nx"));
		// Array parts are joined with semicolons, and each part is escaped on its own, so A;B
		// becomes A\;B.
		card.addProperty(VCard.createEntity("", "N", new String[] { "Doe", "A;B" }));
		// Month 0 is January, so the date is written as 2000-01-02.
		card.addProperty(VCard.createEntity("", "BDAY", new GregorianCalendar(2000, 0, 2).getTime()));
		// The group g prefixes the name, and binary data is written with ENCODING=b and
		// VALUE=BINARY.
		card.addProperty(VCard.createEntity("g", "PHOTO", JPEG));
		card.addProperty(VCard.createEntity("", "TITLE", "x".repeat(68) + "\u00e4" + "y".repeat(80)));

		// A card built in code gets VERSION and PRODID at the front, whereas the parsed bare card
		// got them only on write.
		assertEquals(Arrays.asList("BEGIN:VCARD", "VERSION:3.0", "PRODID:-//dmfs.org//mimedir.vcard//EN", "NOTE:a\\;b\\,c\\\\d\\nx",
			"N:Doe;A\\;B", "BDAY:2000-01-02", "g.PHOTO;ENCODING=b;TYPE=JPEG;VALUE=BINARY:/9j/4A==",
			"TITLE:" + "x".repeat(68) + "\u00e4" + "y".repeat(80), "END:VCARD"), card.appendLines(new ArrayList()));
		// folded at 75 octets, the two-octet character is not split
		assertTrue(write(card).contains("\r\nTITLE:" + "x".repeat(68) + "\r\n \u00e4" + "y".repeat(72) + "\r\n " + "y".repeat(8) + "\r\nFN:\r\n"));

		// createEntity rejects a property name it does not know and a value type the property does
		// not take.
		assertThrows(PropertyException.class, () -> VCard.createEntity("", "X-UNKNOWN", "v"));
		assertThrows(PropertyException.class, () -> VCard.createEntity("", "NOTE", Integer.valueOf(1)));
	}

	@Test
	public void unknownPropertyIsKeptOnlyWhenTolerant() throws Exception
	{
		String card = "BEGIN:VCARD\r\nX-FOO;a=\"b:c\";Bare:v\\,w\r\nEND:VCARD\r\n";
		ComponentRegistry.register("VCARD", VCard.class);
		// With flags 0 an unknown property fails the parse, and the cause is a PropertyException.
		FormatException e = assertThrows(FormatException.class, () -> MimeDirObject.parse(new MimeDirReader(in(card)), 0));
		assertTrue(e.getCause() instanceof PropertyException);

		// Flags 16 keep the unknown property. Its quoted parameter loses the quotes, and the colon
		// inside them does not end the name part.
		VCard tolerant = (VCard) MimeDirObject.parse(new MimeDirReader(in(card)), 16);
		assertEquals("b:c", first(tolerant, "X-FOO").getParameter("A"));
		// The kept property is written back exactly as it was read.
		assertTrue(write(tolerant).contains("\r\nX-FOO;a=\"b:c\";Bare:v\\,w\r\n"));
	}

	@Test
	public void vTodoIsReadAndWrittenBack() throws Exception
	{
		String todo = "BEGIN:VTODO\r\nUID:42\r\nSUMMARY:Buy milk\\, eggs\r\nDUE;VALUE=DATE:20380120\r\nRRULE:FREQ=WEEKLY;BYDAY=MO\r\n"
			+ "CATEGORIES:HOME,ERRANDS\r\nX-MOZ-GENERATION:3\r\nEND:VTODO\r\n";
		// VTODO registers itself here rather than through a direct ComponentRegistry call.
		VTodo.registerComponent();
		// Flags 16 are needed to keep the X-MOZ-GENERATION property.
		VTodo task = (VTodo) MimeDirObject.parse(new MimeDirReader(in(todo)), 16);

		assertEquals("Buy milk\\, eggs", first(task, "SUMMARY").getValue());
		// DUE is parsed into a date-time entity while its VALUE=DATE parameter is kept.
		assertTrue(task.getProperties("DUE").get(0) instanceof DateTimeEntity);
		assertEquals("DATE", first(task, "DUE").getParameter("VALUE"));
		assertEquals("FREQ=WEEKLY;BYDAY=MO", first(task, "RRULE").getValue());
		assertEquals("HOME,ERRANDS", first(task, "CATEGORIES").getValue());
		assertEquals("3", first(task, "X-MOZ-GENERATION").getValue());
		// The whole task round-trips byte for byte.
		assertEquals(todo, write(task));
	}

	@Test
	public void vCalendarKeepsItsComponents() throws Exception
	{
		// LF-only input with a VEVENT that holds a VALARM, followed by a VTODO inside one
		// VCALENDAR.
		String cal = "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//x//y//EN\nX-WR-CALNAME:Feed\nBEGIN:VEVENT\nUID:1\n"
			+ "DTSTART;TZID=Europe/Berlin:20380120T100000\nBEGIN:VALARM\nTRIGGER:-PT5M\nEND:VALARM\nEND:VEVENT\n"
			+ "BEGIN:VTODO\nUID:2\nEND:VTODO\nEND:VCALENDAR\n";
		ComponentRegistry.register("VCALENDAR", VCalendar.class);
		MimeDirReader reader = new MimeDirReader(in(cal), "UTF-8", 29);

		// The nested components come back in input order, and the output lines end with CRLF.
		VCalendar calendar = (VCalendar) MimeDirObject.parse(reader, 93);
		assertEquals(cal.replace("\n", "\r\n"), write(calendar));
		assertNull(MimeDirObject.parse(reader, 93));

		// setInput lets the same reader parse the text again after it reached the end.
		reader.setInput(in(cal));
		assertEquals(cal.replace("\n", "\r\n"), write(MimeDirObject.parse(reader, 93)));
	}

	@Test
	public void longRangeTimeKeepsTimesAfter2038() throws Exception
	{
		long millis = 2240611200000L; // 2041-01-01T00:00:00Z
		LongRangeTime time = new LongRangeTime("UTC");
		time.set(millis);
		// month is zero-based, so 0 is January.
		assertEquals(2041, time.year);
		assertEquals(0, time.month);
		assertEquals(1, time.monthDay);
		assertEquals(millis, time.toMillis(false));

		// Changing the zone keeps the instant and moves the fields: Tokyo is nine hours ahead, so
		// midnight UTC becomes hour 9.
		time.switchTimezone("Asia/Tokyo");
		assertEquals(9, time.hour);
		assertEquals(millis, time.toMillis(false));

		// Day 1 plus 31 is day 32 of January. normalize rolls it into February 1 and returns the
		// instant 31 days (31 × 86400000 ms) later.
		time.monthDay += 31;
		assertEquals(millis + 31 * 86400000L, time.normalize(false));
		assertEquals(1, time.month);
		assertEquals(1, time.monthDay);
	}
}
