/*
 * Base for an image that subclasses turn into bytes; toMongObject builds a document holding the
 * time the object was made and, only when toByteArray gives a non-null array, those bytes. The
 * static Create methods build instances through the factory stored in Creator.
 */
package com.belmeza.baseobjects;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;

/**
 * 素材对象
 * 
 */
public abstract class PackedImage implements Streamable {
	// 数据打包后时间戳
	public Date PackedTime = new Date();

	public PackedImage() {
	}

	public PackedImage(byte[] ByteArray) {
	}
	
	public  DBObject toMongObject(){
		DBObject MongoObject=new BasicDBObject("PackedTime",PackedTime);
		byte[] ByteArray=toByteArray();
		if(ByteArray!=null)MongoObject.put("ImageBytes",ByteArray);
		return MongoObject;
	}

	public abstract boolean IsEmpty();
	public abstract Object GetBitmap(int width, int height);
	public abstract Object GetBufferedImage(int width, int height);
	public abstract Object GetDrawable(int width, int height);
	public abstract byte[] toByteArray();

    public interface ImageCreator {
    	PackedImage Create();
    	PackedImage Create(byte[] ByteArray);
    }
    /**
     * Must be set before either Create call, or that call throws NullPointerException.
     */
    public static ImageCreator Creator;
	public final static PackedImage Create() {
		return Creator.Create();
	}
	public final static PackedImage Create(byte[] ByteArray) {
		return Creator.Create(ByteArray);
	}
}
