package com.belmeza.baseobjects;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AutomaticObject, AOList and AOFactory streaming: what one side writes, the other reads back. */
public class StreamingTest {
	/**
	 * One field of every transported kind. local has InStream = false, so it must never be written
	 * or read.
	 */
	public static class Kinds extends AutomaticObject {
		@Transport byte b; @Transport boolean z; @Transport short s; @Transport char c;
		@Transport int i; @Transport float f; @Transport long l; @Transport double d;
		@Transport byte[] bs; @Transport boolean[] zs; @Transport short[] ss; @Transport char[] cs;
		@Transport int[] is; @Transport float[] fs; @Transport long[] ls; @Transport double[] ds;
		@Transport Date when; @Transport ObjectId ref; @Transport Other other; @Transport InsideMapObject map;
		@Transport AOList list; @Transport ArrayList<Object> fixed, mixed; @Transport Integer[] ws;
		@Transport(InStream = false) String local;
	}

	public static class Other extends AutomaticObject {
		@Transport ArrayList<Object> items;
	}

	/** A test image: its bytes, length first. */
	static class Img extends PackedImage {
		byte[] data;
		Img(byte[] d) { data = d; }
		public boolean IsEmpty() { return data == null; }
		public Object GetBitmap(int w, int h) { return null; }
		public Object GetBufferedImage(int w, int h) { return null; }
		public Object GetDrawable(int w, int h) { return null; }
		public byte[] toByteArray() { return data; }
		public void ReadEntity(DataInputStream dis) throws Exception { data = new byte[dis.readInt()]; dis.readFully(data); }
		public void WriteEntity(DataOutputStream dos) throws Exception { dos.writeInt(data.length); dos.write(data); }
		public boolean equals(Object o) { return o instanceof Img && Arrays.equals(data, ((Img) o).data); }
	}

	/**
	 * These back the finder set in finder(); both are cleared before each test so no object
	 * carries over.
	 */
	static final HashMap<ObjectId, AutomaticObject> cache = new HashMap<>();
	static final AOList requested = new AOList();

	@BeforeClass
	public static void register() {
		// 0x3FF, which is 1023, is left unregistered for the unknown-class checks below.
		AOFactory.RegisterAOConstructor((short) 0x3F8, Kinds.class);
		AOFactory.RegisterAOConstructor((short) 0x3F9, Other.class);
	}

	@Before
	public void finder() {
		cache.clear();
		requested.clear();
		AOFactory.Finder = new AOFactory.AOFinder() {
			public AutomaticObject Find(short AOID, ObjectId ID) {
				AutomaticObject ao = cache.get(ID);
				// A cached object with the right id but another AOID is not a match.
				return ao != null && ao.GetAOID() == AOID ? ao : null;
			}
			// A requested object is also cached, so a later Find of the same id returns the same
			// instance.
			public AutomaticObject Request(AutomaticObject ao, boolean now) { requested.add(ao); JoinCache(ao); return ao; }
			public void JoinCache(AutomaticObject ao) { cache.put(ao.getID(), ao); }
		};
		PackedImage.Creator = new PackedImage.ImageCreator() {
			public PackedImage Create() { return new Img(null); }
			public PackedImage Create(byte[] bytes) { return new Img(bytes); }
		};
	}

	static byte[] bytes(Streamable s) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		s.WriteEntity(new DataOutputStream(bo));
		return bo.toByteArray();
	}

	static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	static ArrayList<Object> list(Object... o) {
		return new ArrayList<Object>(Arrays.asList(o));
	}

	static <T extends AutomaticObject> T cached(T ao) {
		ao.setID(new ObjectId());
		cache.put(ao.getID(), ao);
		return ao;
	}

	@Test
	public void everyKindOfFieldAndListCrossesTheStream() throws Exception {
		Other o1 = cached(new Other()), o2 = cached(new Other());
		Kinds a = new Kinds();
		a.setID(new ObjectId());
		a.setName("名字");
		a.setIcon(new Img(new byte[] { 1, 2 }));
		a.b = 1; a.z = true; a.s = 3; a.c = '字'; a.i = -5; a.f = 6.5f; a.l = 7L << 40; a.d = 8.25;
		// 40000 is past Short.MAX_VALUE (32767), so a length kept in a short would not survive.
		a.bs = new byte[40000]; // a count past a short
		a.bs[39999] = 9;
		a.zs = new boolean[] { true, false }; a.ss = new short[] { 1, -2 }; a.cs = new char[] { 'a', '字' };
		a.is = new int[] { 1, -1 }; a.fs = new float[] { 1.5f }; a.ls = new long[] { Long.MAX_VALUE }; a.ds = new double[] { -0.5 };
		a.when = new Date(123456789L);
		a.ref = new ObjectId();
		a.other = o1;
		a.map = new InsideMapObject();
		a.map.put("n", 5); a.map.put("t", "文"); a.map.put("d", a.when);
		a.list = new AOList();
		a.list.add(o1); a.list.add(o2);
		a.fixed = list("x", "y");
		a.mixed = list("s", 7, a.when, a.ref, o2, new Img(new byte[] { 3 }));
		a.local = "kept here";
		// Reading must fill this cached instance in place; assertSame below checks that no new
		// Kinds was made.
		Kinds shell = new Kinds(); // the cached object is filled in place
		shell.setID(a.getID());
		cache.put(a.getID(), shell);
		Other fresh = new Other(); // not cached: a new one is made
		fresh.setID(new ObjectId());
		fresh.setName("新");
		AOList out = new AOList();
		out.add(a); out.add(fresh);

		AOList got = new AOList();
		got.ReadEntity(in(bytes(out)));
		assertSame(shell, got.get(0));
		assertFalse(shell.isEmpty());
		// Every field of Kinds carries @Transport, so getAnnotation is never null here; only
		// in-stream fields must match.
		for (Field f : Kinds.class.getDeclaredFields())
			if (f.getAnnotation(Transport.class).InStream())
				assertTrue(f.getName(), Objects.deepEquals(f.get(a), f.get(shell)));
		// local is not read, so the shell keeps its default rather than "kept here".
		assertNull(shell.local);
		assertEquals("名字", shell.getName());
		assertEquals(a.getIcon(), shell.getIcon());
		assertEquals(Other.class, got.get(1).getClass());
		assertEquals(fresh.getID(), got.get(1).getID());
		assertEquals("新", got.get(1).getName());
		assertSame(got.get(1), cache.get(fresh.getID()));

		// one element mark for a list of one class, a mark per element for a mixed one
		Other w = new Other();
		w.items = list("x", "y");
		// The expected bytes are a short field count of 1, the name in writeUTF form (0, 5, then
		// "items"), and a list mark. With one class, a single element mark comes before the short
		// count 2. A mixed list puts the count first and a mark before each element: 0x21 before
		// "x", 4 before the int 1.
		assertArrayEquals(new byte[] { 0, 1, 0, 5, 'i', 't', 'e', 'm', 's', 1, 0x21, 0, 2, 0, 1, 'x', 0, 1, 'y' }, bytes(w));
		w.items = list("x", 1);
		assertArrayEquals(new byte[] { 0, 1, 0, 5, 'i', 't', 'e', 'm', 's', 2, 0, 2, 0x21, 0, 1, 'x', 4, 0, 0, 0, 1 }, bytes(w));
	}

	@Test
	public void headersKeepIdsErrorsAndTheCheckMark() throws Exception {
		Other known = cached(new Other()), unseen = new Other();
		unseen.setID(new ObjectId());
		AOList out = new AOList();
		out.add(known); out.add(unseen); out.add(new Kinds());
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		out.WriteHeader(new DataOutputStream(bo));
		byte[] header = bo.toByteArray();

		AOList got = new AOList();
		got.ReadHeader(in(header));
		assertSame(known, got.get(0));
		assertEquals(Other.class, got.get(1).getClass());
		assertEquals(unseen.getID(), got.get(1).getID());
		assertTrue(got.get(1).isEmpty());
		assertSame(got.get(1), requested.get(0)); // an unseen object is asked for
		assertEquals(Kinds.class, got.get(2).getClass());
		// An object with no id still gets its class, and its id stays null.
		assertNull(got.get(2).getID());

		try {
			AOFactory.CreateEmptyAO((short) 0x3FF, null);
			fail("unknown id made");
		} catch (Exception e) {
			assertEquals("Unknown AOID: 1023", e.getMessage());
		}
		// 3 and 0xFF form the big-endian short 0x3FF, 1023, which is never registered.
		header[6] = 3; header[7] = (byte) 0xFF; // the first entry's class id: after "AO" and the count
		try {
			new AOList().ReadHeader(in(header));
			fail("unknown id read");
		} catch (Exception e) {
			assertEquals("Unknown AOID: 1023", e.getMessage());
		}

		AOList refused = new AOList();
		// A list with an error string must carry that string across and report HasError; an empty
		// list must not.
		refused.setErrorString("用户名已被占用");
		got = new AOList();
		got.ReadEntity(in(bytes(refused)));
		assertTrue(got.HasError());
		assertEquals("用户名已被占用", got.getErrorString());
		got = new AOList();
		got.ReadEntity(in(bytes(new AOList())));
		assertFalse(got.HasError());

		byte[] entity = bytes(out);
		// Any exception passes; the point is that a changed check mark is refused.
		entity[1] = 'X';
		try {
			new AOList().ReadEntity(in(entity));
			fail("bad check mark read");
		} catch (Exception e) {
		}
	}

	@Test
	public void savedCacheLoadsBackAndAListFromItKeepsTheNewestTime() throws Exception {
		Other old = new Other(), young = new Other();
		// The ids are built from dates years apart. getTimeLast must give the newer one even with
		// the list sorted by name.
		old.setID(new ObjectId(new Date(1000000000000L)));
		old.setName("a");
		young.setID(new ObjectId(new Date(1700000000000L)));
		young.setName("b");
		MapOfAOMaps saved = new MapOfAOMaps();
		saved.AddAO(old); saved.AddAO(young);
		assertEquals(young.getUpdateTime(), new AOList(saved.get(old.GetAOID()), AutomaticObject.SortType.Name).getTimeLast());

		// Both files are deleted when the JVM exits.
		File header = File.createTempFile("cache", ".header"), entity = File.createTempFile("cache", ".entity");
		header.deleteOnExit(); entity.deleteOnExit();
		saved.SaveFile(header, entity);
		MapOfAOMaps loaded = new MapOfAOMaps();
		loaded.LoadFile(header, entity);
		assertEquals("b", loaded.FindObject(young.GetAOID(), young.getID()).getName());
	}

	@Test
	public void emptyNestedValuesAndWrapperArraysReadBackFromAStreamInChunks() throws Exception {
		Kinds a = new Kinds();
		// An empty nested list, an empty int array and an empty nested map all write a zero count
		// that must read back.
		a.fixed = list(list(), list("y"));
		a.mixed = list(new int[0], "x");
		a.map = new InsideMapObject();
		a.map.put("m", new InsideMapObject());
		a.ws = new Integer[] { 1, 2 };
		a.bs = new byte[100];
		a.bs[99] = 7;
		Kinds got = new Kinds();
		// Each read returns at most 10 bytes, so any step that expects one read to fill its buffer
		// breaks on the 100-byte array.
		got.ReadEntity(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes(a))) {
			public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 10)); }
		}));
		assertEquals(a.fixed, got.fixed);
		assertEquals(0, ((int[]) got.mixed.get(0)).length);
		assertEquals("x", got.mixed.get(1));
		assertEquals(a.map, got.map);
		assertArrayEquals(a.ws, got.ws);
		assertArrayEquals(a.bs, got.bs);
	}

	@Test
	public void anUnreachableServerFailsTheRequestAfterOneFreshLookup() throws Exception {
		// Port 0 picks a free port. gone is closed at once, so its port refuses connections.
		final ServerSocket lookup = new ServerSocket(0), gone = new ServerSocket(0);
		final int gonePort = gone.getLocalPort();
		gone.close();
		final AtomicInteger lookups = new AtomicInteger();
		// Closing lookup makes accept throw, which ends this thread.
		new Thread(() -> { // answers every name with the port nothing listens on
			try {
				while (true)
					try (Socket s = lookup.accept()) {
						lookups.incrementAndGet();
						ServerCommunicate.RecieveAndSend(s, (dis, dos) -> { dos.writeUTF("127.0.0.1"); dos.writeInt(gonePort); });
					}
			} catch (Exception e) {
			}
		}).start();
		// The old values are restored in finally. A null value means the property was absent, so
		// it is cleared rather than set.
		String host = System.getProperty("pst.server.host"), port = System.getProperty("pst.server.port");
		System.setProperty("pst.server.host", "127.0.0.1");
		System.setProperty("pst.server.port", String.valueOf(lookup.getLocalPort()));
		try {
			// Drops any address kept from an earlier call, so the first request must do a fresh
			// lookup.
			ServerCommunicate.resetServerMap();
			try {
				ServerCommunicate.CreateRequestSocket("Login");
				fail("connected");
			} catch (ConnectException e) {
			}
			// The refused connection fails the request after exactly one lookup, with no retry
			// loop.
			assertEquals(1, lookups.get());
			lookup.close();
			try {
				// Lookup is closed now, so this fails whether it looks up again or reuses the dead
				// address.
				ServerCommunicate.CreateRequestSocket("Login");
				fail("connected");
			} catch (IOException e) {
			}
		} finally {
			lookup.close();
			for (String[] p : new String[][] { { "pst.server.host", host }, { "pst.server.port", port } })
				if (p[1] == null) System.clearProperty(p[0]); else System.setProperty(p[0], p[1]);
			// Leaves no address to the closed ports for later tests.
			ServerCommunicate.resetServerMap();
		}
	}
}
