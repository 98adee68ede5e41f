// A stand-in for the maker's request server, which cannot be had: the server's PackedImage,
// which only keeps the image bytes (stream: long PackedTime, int length, bytes).
package stubserver;

import com.belmeza.baseobjects.PackedImage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;

public class ServerImage extends PackedImage {
	byte[] mBytes;

	public ServerImage() {
	}

	public ServerImage(byte[] ByteArray) {
		mBytes = ByteArray;
	}

	@Override
	public boolean IsEmpty() {
		return mBytes == null || mBytes.length == 0;
	}

	@Override
	public Object GetBitmap(int width, int height) {
		return null;
	}

	@Override
	public Object GetBufferedImage(int width, int height) {
		return null;
	}

	@Override
	public Object GetDrawable(int width, int height) {
		return null;
	}

	@Override
	public byte[] toByteArray() {
		return IsEmpty() ? null : mBytes;
	}

	public void ReadEntity(DataInputStream dis) throws Exception {
		PackedTime = new Date(dis.readLong());
		mBytes = new byte[dis.readInt()];
		dis.readFully(mBytes);
	}

	public void WriteEntity(DataOutputStream dos) throws Exception {
		dos.writeLong(PackedTime.getTime());
		dos.writeInt(IsEmpty() ? 0 : mBytes.length);
		if (!IsEmpty())
			dos.write(mBytes);
	}
}
