/*
 * Converts the annotated fields of objects to and from two forms: a compact binary stream written
 * through DataOutputStream, and MongoDB DBObject records. A static block registers each supported
 * value class with a one-byte mark and an ObjectOperator that reads, writes, tests emptiness and
 * converts to and from the Mongo form. Three maps link class to mark, class to operator and mark
 * to operator. A ClassStreamer instance collects the Transport-annotated fields of one class and
 * its superclasses, then handles them by name, picking each operator from the field's declared
 * type, so top-level fields carry no mark while values nested in lists and maps carry mark bytes.
 * The static RegisterClassStreamer methods keep one instance per class in a shared map, optionally
 * tied to a MongoTable for lookups and saves by _id.
 */
package com.belmeza.baseobjects;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bson.types.ObjectId;

public final class  ClassStreamer
{
    /**
     * One codec per value kind. Read and Write must consume and produce exactly the same bytes,
     * since a reader has no length with which to skip a value it cannot parse. IsEmpty lets the
     * record writers drop a field altogether. The two Mongo hooks default to passing the value
     * through unchanged, which suits kinds whose Mongo form is the value itself.
     */
    private abstract	static	class	ObjectOperator
    {
        abstract	Object	Read(DataInputStream	dis)	throws	IOException,	Exception;
        abstract	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException,	Exception;
        abstract	boolean	IsEmpty(Object	TheObject);
        Object	AnalyzeFromMongoObject(Object	TheObject)	throws	Exception	{return	TheObject;}
        Object	MakeMongoObject(Object	TheObject)	throws	Exception{return	TheObject;}
    }

    /**
     * Reads the count written by WriteCount. A nonzero short is the count itself, while a zero
     * short means the real count follows as an int. Example: bytes 00 03 give 3, and bytes 00 00
     * 00 00 9C 40 give 40000.
     */
    private	static		int ReadCount(DataInputStream	dis)	throws	IOException
    {
        int	EntitySize	=	dis.readShort();
        if	(EntitySize	==	0)	EntitySize	=	dis.readInt();
        return	EntitySize;
    }

    //	A count of 0 takes the long form too (a short 0, then the int), as ReadCount reads a short 0 as that mark
    private	static		void WriteCount(DataOutputStream	dos,	int	EntitySize)	throws IOException
    {
        // Only 1 to 32766 fit the short form. 32767 and above, as well as 0 and negatives, go as
        // the zero short plus an int, so a count of 32767 costs six bytes rather than two.
        if	(EntitySize	>	0	&&	EntitySize	<	32767){
            dos.writeShort(EntitySize);
        }	else{
            dos.writeShort(0);
            dos.writeInt(EntitySize);
        }
    }

    /**
     * Writes the one-byte mark that tells a reader which operator to use, and returns that
     * operator so the caller can write the value right after it. A class that is not registered
     * itself is looked up through its superclasses, so a subclass of AutomaticObject or
     * PackedImage writes its base class's mark. If no class up to Object is registered, an
     * exception is thrown before any byte is written.
     */
    private	static ObjectOperator WriteObjectMark(DataOutputStream	dos,	Class<?>	TheClass)	throws Exception
    {
        ObjectOperator	Operator	=	MapClassOperator.get(TheClass);
        while	(Operator	==	null){
            TheClass	=	TheClass.getSuperclass();
            if	(TheClass	==	null)	throw	new	Exception("");
            Operator	=	MapClassOperator.get(TheClass);
            if(Operator!=null)
                break;
        }
        // The mark is taken from the same class that supplied the operator, and RegisterClassMark
        // fills both maps together, so mark and operator always match.
        byte ObjectMark	=	MapClassMark.get(TheClass);
        dos.writeByte(ObjectMark);
        return	Operator;
    }

    //	A wrapper-class array (Integer[] and the like) goes through its primitive array's operator: copied
    //	element by element into an array of the other element class; one of that class comes back as it is
    private	static	Object	ArrayOf(Class<?>	Component,	Object	TheArray)
    {
        // With the same component class no copy is made. Otherwise Array.get boxes each element
        // and Array.set unboxes or stores it, so int[] {1, 2} becomes Integer[] {1, 2} and back.
        if	(TheArray.getClass().getComponentType()	==	Component)	return	TheArray;
        Object	Result	=	Array.newInstance(Component,	Array.getLength(TheArray));
        for	(int	i	=	0; i < Array.getLength(Result); i++)
            Array.set(Result,	i,	Array.get(TheArray,	i));
        return	Result;
    }

    /**
     * Wire marks, one byte each: 0x0_ for single primitives, 0x1_ for primitive arrays with the
     * same low digit, 0x2_ for library and project types, and 0x7E for lists. They are stored in
     * streams and in saved Mongo map records, so changing a value stops anything already saved
     * from being read.
     */
    private	final	static	byte
            ByteMark		=	0x00,
            BoolMark		=	0x01,
            ShortMark		=	0x02,
            CharMark		=	0x03,
            IntMark			=	0x04,
            FloatMark		=	0x05,
            LongMark		=	0x06,
            DoubleMark		=	0x07,
            ByteArrayMark	=	0x10,
            BoolArrayMark	=	0x11,
            ShortArrayMark	=	0x12,
            CharArrayMark	=	0x13,
            IntArrayMark	=	0x14,
            FloatArrayMark	=	0x15,
            LongArrayMark	=	0x16,
            DoubleArrayMark	=	0x17,
            DateMark		=	0x20,
            StringMark		=	0x21,
            ObjectIDMark	=	0x22,
            PackedImageMark	=	0x23,
            AOMark			=	0x24,
            InsideMapMark   =   0x25,
            AOListMark      =   0x26,
            ListMark		=	0x7E;

    //	List sub-format: all elements of one class, or mixed classes
    private	final	static	byte
            FixedListMark	=	1,
            VariantListMark	=	2;


    /**
     * A single byte with no length. Its IsEmpty is false for every value, as for all the
     * fixed-width operators, so a zero field is still written.
     */
    private static	ObjectOperator ByteOperator	=	new ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readByte();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeByte((Byte)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)
        {
            return	((Number)TheObject).byteValue();	//	Mongo gives it back as an int
        }
    };

    /**
     * readBoolean treats any nonzero byte as true, and writeBoolean writes 1 or 0.
     */
    private static	ObjectOperator BoolOperator	=new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readBoolean();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeBoolean((Boolean)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * Two bytes, big-endian, as DataOutputStream writes them.
     */
    private static	ObjectOperator ShortOperator	=new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readShort();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeShort((Short)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)
        {
            return	((Number)TheObject).shortValue();	//	Mongo gives it back as an int
        }
    };

    private static	ObjectOperator CharOperator	=new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readChar();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            // writeChar puts the UTF-16 code unit as two bytes, high byte first.
            dos.writeChar((Character)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)
        {
            return	((String)TheObject).charAt(0);	//	Mongo gives it back as a one-letter string
        }
    };

    /**
     * There is no AnalyzeFromMongoObject override, so the value from Mongo is set on the field
     * exactly as it comes.
     */
    private static	ObjectOperator IntOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readInt();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeInt((Integer)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * Four bytes holding the float's bit pattern. The Mongo read narrows the value back from a
     * double.
     */
    private static	ObjectOperator FloatOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readFloat();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeFloat((Float)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)
        {
            return	((Number)TheObject).floatValue();	//	Mongo gives it back as a double
        }
    };

    /**
     * Eight bytes, big-endian, with no Mongo conversion.
     */
    private static	ObjectOperator LongOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readLong();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeLong((Long)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    private static	ObjectOperator DoubleOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readDouble();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeDouble((Double)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * Layout: the count as WriteCount writes it, then the raw bytes. readFully waits until all of
     * those bytes arrive, or throws EOFException if the stream ends first.
     */
    private static	ObjectOperator ByteArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            byte	ByteArray[]	=	new	byte[ReadCount(dis)];
            dis.readFully(ByteArray);
            return	ByteArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            // A Byte[] field is first copied to a byte[]. IsEmpty makes the same copy just to read
            // the length.
            byte	ByteArray[]	=	(byte[])ArrayOf(byte.class,	TheObject);
            WriteCount(dos, ByteArray.length);
            dos.write(ByteArray);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            byte	ByteArray[]	=	(byte[])ArrayOf(byte.class,	TheObject);
            return	ByteArray.length	<	1;
        }
    };

    /**
     * The count, then one byte per element. The other primitive array operators follow the same
     * pattern with their own element width.
     */
    private static	ObjectOperator BoolArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            boolean BoolArray[]	=	new	boolean[Count];
            for	(int	i	=	0; i < Count; i++){
                BoolArray[i]	=	dis.readBoolean();
            }
            return	BoolArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            boolean[]	BoolArray	=	(boolean[])ArrayOf(boolean.class,	TheObject);
            WriteCount(dos, BoolArray.length);
            for	(boolean	Value	:	BoolArray)
                dos.writeBoolean(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            boolean[]	BoolArray	=	(boolean[])ArrayOf(boolean.class,	TheObject);
            return	BoolArray.length < 1;
        }
    };

    /**
     * The count, then two bytes per element. For example, {1, 2} is 00 02 00 01 00 02.
     */
    private static	ObjectOperator ShortArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            short ShortArray[]	=	new	short[Count];
            for	(int	i	=	0; i < Count; i++){
                ShortArray[i]	=	dis.readShort();
            }
            return	ShortArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            short[]	ShortArray	=	(short[])ArrayOf(short.class,	TheObject);
            WriteCount(dos, ShortArray.length);
            for	(short	Value	:	ShortArray)
                dos.writeShort(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            short[]	ShortArray	=	(short[])ArrayOf(short.class,	TheObject);
            return	ShortArray.length < 1;
        }
    };

    private static	ObjectOperator CharArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            char CharArray[]	=	new	char[Count];
            for	(int	i	=	0; i < Count; i++){
                CharArray[i]	=	dis.readChar();
            }
            return	CharArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            char[]	CharArray	=	(char[])ArrayOf(char.class,	TheObject);
            WriteCount(dos, CharArray.length);
            for	(char	Value	:	CharArray)
                dos.writeChar(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            char[]	CharArray	=	(char[])ArrayOf(char.class,	TheObject);
            return	CharArray.length < 1;
        }
    };

    /**
     * The count, then four bytes per element. The read gives an int[], which an Integer[] field
     * receives through ArrayOf in ClassStreamer.Read.
     */
    private static	ObjectOperator IntArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            int IntArray[]	=	new	int[Count];
            for	(int	i	=	0; i < Count; i++){
                IntArray[i]	=	dis.readInt();
            }
            return	IntArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            int[]	IntArray	=	(int[])ArrayOf(int.class,	TheObject);
            WriteCount(dos, IntArray.length);
            for	(int	Value	:	IntArray)
                dos.writeInt(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            int[]	IntArray	=	(int[])ArrayOf(int.class,	TheObject);
            return	IntArray.length < 1;
        }
    };

    private static	ObjectOperator FloatArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            float FloatArray[]	=	new	float[Count];
            for	(int	i	=	0; i < Count; i++){
                FloatArray[i]	=	dis.readFloat();
            }
            return	FloatArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            float[]	FloatArray	=	(float[])ArrayOf(float.class,	TheObject);
            WriteCount(dos, FloatArray.length);
            for	(float	Value	:	FloatArray)
                dos.writeFloat(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            float[]	FloatArray	=	(float[])ArrayOf(float.class,	TheObject);
            return	FloatArray.length < 1;
        }
    };

    private static	ObjectOperator LongArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            long LongArray[]	=	new	long[Count];
            for	(int	i	=	0; i < Count; i++){
                LongArray[i]	=	dis.readLong();
            }
            return	LongArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            long[]	LongArray	=	(long[])ArrayOf(long.class,	TheObject);
            WriteCount(dos, LongArray.length);
            for	(long	Value	:	LongArray)
                dos.writeLong(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            long[]	LongArray	=	(long[])ArrayOf(long.class,	TheObject);
            return	LongArray.length < 1;
        }
    };

    private static	ObjectOperator DoubleArrayOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            int	Count	=	ReadCount(dis);
            double DoubleArray[]	=	new	double[Count];
            for	(int	i	=	0; i < Count; i++){
                DoubleArray[i]	=	dis.readDouble();
            }
            return	DoubleArray;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            double[]	DoubleArray	=	(double[])ArrayOf(double.class,	TheObject);
            WriteCount(dos, DoubleArray.length);
            for	(double	Value	:	DoubleArray)
                dos.writeDouble(Value);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            double[]	DoubleArray	=	(double[])ArrayOf(double.class,	TheObject);
            return	DoubleArray.length < 1;
        }
    };

    /**
     * Stored as the millisecond count from the epoch in eight bytes. The Date read back is a new
     * object equal to the one written.
     */
    private static	ObjectOperator DateOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            Long	data	=	dis.readLong();
            return	new Date(data);
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            Long	data	=	((Date)TheObject).getTime();
            dos.writeLong(data);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * Delegates to the ObjectId helpers in AOFactory, which must write and read the same number of
     * bytes for the stream to stay aligned.
     */
    private static	ObjectOperator IDOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	AOFactory.ReadObjectID(dis);
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            AOFactory.WriteObjectID(dos, (ObjectId)TheObject);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * writeUTF writes a two-byte length and then modified UTF-8. A string whose encoding exceeds
     * 65535 bytes throws UTFDataFormatException.
     */
    private static	ObjectOperator StringOperator =	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException
        {
            return	dis.readUTF();
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException
        {
            dos.writeUTF((String)TheObject);
        }


        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            // An empty string counts as empty, so the record writers leave the field out and
            // reading leaves that field as it was.
            return	((String)TheObject).length() < 1;
        }

    };

    /**
     * Writes whatever AutomaticObject.WriteHeader produces and reads it back through
     * AOFactory.CreateFromStream, so those two must stay in step. In Mongo the value is the
     * DBObject from MakeMongoHeader, rebuilt by CreateFromMongoHeader.
     */
    private static	ObjectOperator AOOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	Exception
        {
            return	AOFactory.CreateFromStream(dis);
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	Exception
        {
            AutomaticObject	ao	=	(AutomaticObject)TheObject;
            ao.WriteHeader(dos);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)	throws	Exception
        {
            return	AOFactory.CreateFromMongoHeader((DBObject)TheObject);
        }

        @Override
        Object	MakeMongoObject(Object	TheObject)	throws	Exception
        {
            AutomaticObject	ao	=	(AutomaticObject)TheObject;
            return	ao.MakeMongoHeader();
        }
    };

    /**
     * The byte layout belongs to ReadEntity and WriteEntity on PackedImage. In Mongo the reader
     * expects an ImageBytes byte array and a PackedTime date in the DBObject, which toMongObject
     * has to supply. An image that reports IsEmpty is left out of records.
     */
    private static	ObjectOperator PackedImageOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	Exception
        {
            PackedImage	Image	=	PackedImage.Create();
            Image.ReadEntity(dis);
            return	Image;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	Exception
        {
            PackedImage	Image	=	(PackedImage)TheObject;
            Image.WriteEntity(dos);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	((PackedImage)TheObject).IsEmpty();
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)	throws	Exception
        {
            DBObject	MongoObject	=	(DBObject) TheObject;
            byte ByteArray[]	=	(byte[]) MongoObject.get("ImageBytes");
            PackedImage	pi	=	PackedImage.Create(ByteArray);
            pi.PackedTime	=	(Date) MongoObject.get("PackedTime");
            return	pi;
        }

        @Override
        Object	MakeMongoObject(Object	TheObject)	throws	Exception
        {
            PackedImage	pi	=	(PackedImage)TheObject;
            return	pi.toMongObject();
        }
    };

    /**
     * IsEmpty is true only for null, and the record writers skip nulls before asking, so an AOList
     * with no items is still written. In Mongo it becomes a BasicDBList of each item's header, and
     * reading rebuilds each item from its header in list order.
     */
    private static	ObjectOperator AOListOperator	=	new	ObjectOperator()
    {

        @Override
        public	Object	Read(DataInputStream	dis)	throws	Exception
        {
            AOList	Result	=	new	AOList();
            Result.ReadHeader(dis);
            return	Result;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	Exception
        {
            AOList	TheList	=	(AOList)TheObject;
            TheList.WriteHeader(dos);
        }


        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	TheObject	==	null;
        }

        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)	throws	Exception
        {
            BasicDBList	MongoList	=	(BasicDBList)TheObject;
            AOList	TheList	=	new	AOList();
            for	(Object	o	:	MongoList){
                TheList.add(AOFactory.CreateFromMongoHeader((DBObject)o));
            };
            return	TheList;
        }

        @Override
        Object	MakeMongoObject(Object	TheObject)	throws	Exception
        {
            AOList	TheList	=	(AOList)TheObject;
            BasicDBList	MongoList	=	new	BasicDBList();
            for	(AutomaticObject	ao	:	TheList){
                MongoList.add(ao.MakeMongoHeader());
            }
            return	MongoList;
        }
    };
    
    /**
     * A string-keyed map whose values each carry their own mark. Stream layout: the count, then
     * for each entry its key as UTF, the value's mark and the value. In Mongo each key K is stored
     * twice, with K holding the value and _K_ holding its mark. For example, Integer 5 under age
     * gives age: 5 and _age_: 4.
     */
    private static	ObjectOperator InsideMapOperator	=	new	ObjectOperator()
            {
                
                @Override
                public	Object	Read(DataInputStream dis) throws Exception
                {
                    InsideMapObject	imo	=	new	InsideMapObject();
                    int Count = ReadCount(dis);
                    ObjectOperator	Operator;
                    for	(int i=0;i<Count;i++){
                        String Key  =   dis.readUTF();
                        Operator =  GetOperator(dis.readByte());
                        // The mark read from the stream, not the key, picks the operator, so
                        // values of different registered classes can share one map.
                        imo.put(Key, Operator.Read(dis));
                    }
                    return imo;
                }

                @Override
                public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	Exception {
                    InsideMapObject	imo =   (InsideMapObject)TheObject;
                    ObjectOperator	Operator;
                    WriteCount(dos, imo.size());
                    Iterator<Map.Entry<String,Object>> iter =   imo.entrySet().iterator();
                    while(iter.hasNext()){
                        Map.Entry<String,Object>    entry   =   iter.next();
                        dos.writeUTF(entry.getKey());
                        Object  o   =   entry.getValue();
                        // getClass is called on each value, so every value in the map must be
                        // non-null.
                        Class<?>    TheClass    =   o.getClass();
                        Operator    =   WriteObjectMark(dos,TheClass);
                        Operator.Write(dos,o);
                    }
                }

                @Override
                public	boolean	IsEmpty(Object	TheObject) {
                    return    ((InsideMapObject)TheObject).size()<1;
                }

                @Override
                Object	AnalyzeFromMongoObject(Object	TheObject) throws Exception {
                    DBObject MongoObject    =   (DBObject)TheObject;
                    InsideMapObject imo =   new InsideMapObject();
                    Iterator<String>    iter    =   MongoObject.keySet().iterator();
                    while(iter.hasNext()){
                        String  Key   =   iter.next();
                        // Keys that both start and end with an underscore are taken as mark
                        // entries and skipped, so a map key shaped that way is skipped as well.
                        if(Key.charAt(0)=='_'&&Key.charAt(Key.length()-1)=='_')
                            continue;
                        Byte    Mark    =   ((Number) MongoObject.get("_"+Key+"_")).byteValue();	//	Mongo keeps it as an int
                        Object  o   =   MongoObject.get(Key);
                        ObjectOperator  Operator    =   GetOperator(Mark);
                        imo.put(Key, Operator.AnalyzeFromMongoObject(o));
                    }
                    return imo;
                }

                @Override
                Object	MakeMongoObject(Object	TheObject) throws Exception {
                    InsideMapObject imo =   (InsideMapObject)TheObject;
                    DBObject    MongoObject =   new BasicDBObject();
                    Iterator<Map.Entry<String,Object>>  iter    =   imo.entrySet().iterator();
                    while(iter.hasNext()){
                        Map.Entry<String,Object>    entry   =   iter.next();
                        Object  o   =   entry.getValue();
                        Class<?>    TheClass    =   o.getClass();
                        // Here GetOperator does an exact-class lookup with an AutomaticObject and
                        // PackedImage fallback, while the stream Write uses the superclass walk of
                        // WriteObjectMark. Both reach the same operator for those subclasses.
                        ObjectOperator  Operator    =   GetOperator(TheClass);
                        MongoObject.put("_"+entry.getKey()+"_", GetMark(TheClass));
                        MongoObject.put(entry.getKey(), Operator.MakeMongoObject(o));
                    }
                    return MongoObject;
                }
            };

    /**
     * Reached only through ListOperator, after it has checked that every element has the same
     * class. Writes one mark, then the count, then the bare values, saving a mark byte per
     * element. Example: [1, 2, 3] of Integer gives, after the list's format byte, 04, 00 03, then
     * three four-byte ints.
     */
    private static	ObjectOperator FixedListOperator	=	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException,	Exception
        {
            ArrayList<Object>	ResultList	=	new	ArrayList<Object>();
            // The mark comes before the count, in the same order that Write uses.
            ObjectOperator	Operator	=	GetOperator(dis.readByte());
            int	Count	=	ReadCount(dis);
            for	(int	i	=	0; i < Count; i++){
                ResultList.add(Operator.Read(dis));
            }
            return	ResultList;
        }

        @Override
        public	void	Write(DataOutputStream	dos,	Object	TheObject)	throws	IOException,	Exception
        {
            ArrayList<Object>	TheList	=	(ArrayList<Object>)TheObject;
            // Element 0 supplies the class, so the list must be non-empty. ListOperator sends
            // empty lists to the variant form instead.
            ObjectOperator	Operator	=	WriteObjectMark(dos,TheList.get(0).getClass());
            WriteCount(dos, TheList.size());
            for	(Object	o	:	TheList){
                Operator.Write(dos, o);
            }
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * The count comes first, then a mark before each element. Mixed classes such as [1, "a"] go as
     * 00 02, then 04 plus an int, then 21 plus a UTF string.
     */
    private static	ObjectOperator VariantListOperator	=new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException,	Exception
        {
            ArrayList<Object>	ResultList	=	new	ArrayList<Object>();
            int	Count	=	ReadCount(dis);
            for	(int	i	=	0;i	<	Count;	i++){
                ObjectOperator	Operator	=	GetOperator(dis.readByte());
                ResultList.add(Operator.Read(dis));
            }
            return	ResultList;
        }

        @Override
        public	void Write(DataOutputStream dos, Object	TheObject)	throws	IOException,	Exception
        {
            ArrayList<Object>	TheList	=	(ArrayList<Object>) TheObject;
            WriteCount(dos, TheList.size());
            for	(Object	o	:	TheList){
                Class<?>	TheClass	=	o.getClass();
                ObjectOperator	Operator	=	WriteObjectMark(dos, TheClass);
                Operator.Write(dos, o);
            }
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	false;
        }
    };

    /**
     * Writes a format byte, 1 when all elements share one class and 2 otherwise, then hands off.
     * Reading treats any byte other than 1 as the variant form. Element classes are compared
     * exactly, so an Integer next to a Long makes the list variant.
     */
    private static	ObjectOperator ListOperator =	new	ObjectOperator()
    {
        @Override
        public	Object	Read(DataInputStream	dis)	throws	IOException,	Exception {
            Byte    FormatMark    =   dis.readByte();
            return    FormatMark==FixedListMark?FixedListOperator.Read(dis):VariantListOperator.Read(dis);
        }

        @Override
        public	void		Write(DataOutputStream	dos, Object	TheObject)	throws	IOException,    Exception {
            byte	FormatMark	=	FixedListMark;
            // The stream form is defined only for ArrayList, the class registered under ListMark.
            if	(!(TheObject	instanceof	ArrayList))	throw	new  Exception("不是List类型！");
            ArrayList<Object>	TheList	=	(ArrayList<Object>) TheObject;
            //	An empty list has no first element to take a class from: it goes as a variant list of none
            Class<?>    TheClass    =   TheList.isEmpty() ? null : TheList.get(0).getClass();
            if	(TheClass	==	null)	FormatMark	=	VariantListMark;
            // The loop starts at 1 because element 0 set TheClass. Any later element of another
            // class switches the list to the variant form.
            for	(int	i	=	1;i	<	TheList.size();i++){
                if	(TheClass != TheList.get(i).getClass())    FormatMark	=	VariantListMark;
            }
            dos.writeByte(FormatMark);
            if	(FormatMark	==FixedListMark)
                FixedListOperator.Write(dos, TheList);
            else
                VariantListOperator.Write(dos, TheList);
        }

        @Override
        public	boolean	IsEmpty(Object	TheObject)
        {
            return	((ArrayList<Object>)	TheObject).size() < 1;
        }

        // Rebuilds the elements in order. Values that are not DBObjects are added as Mongo
        // returned them, since a Mongo list stores no marks.
        @Override
        Object	AnalyzeFromMongoObject(Object	TheObject)	throws	Exception
        {
            BasicDBList	MongoList	=	(BasicDBList) TheObject;
            ArrayList<Object>	TheList	=	new	ArrayList<Object>();
            for	(int	i	=	0; i < MongoList.size(); i++){
                Object	o	=	MongoList.get(i);
                //	Objects, images and maps were saved as DBObjects: an object's header holds AOID, an image PackedTime
                if	(o	instanceof	BasicDBList)	o	=	AnalyzeFromMongoObject(o);
                else	if	(o	instanceof	DBObject)	o	=	(((DBObject) o).containsField("AOID") ? AOOperator
                        : ((DBObject) o).containsField("PackedTime") ? PackedImageOperator : InsideMapOperator).AnalyzeFromMongoObject(o);
                TheList.add(o);
            }
            return	TheList;
        }

        @Override
        Object	MakeMongoObject(Object	TheObject)	throws	Exception
        {
            ArrayList<?>	TheList	=	(ArrayList<?>)TheObject;
            BasicDBList	MongoList	=	new	BasicDBList();
            for	(Object	o	:	TheList){
                // Each element's operator comes from its own class, so a mixed list needs no marks
                // in its Mongo form.
                ObjectOperator	    Operator	=	GetOperator(o.getClass());
                MongoList.add(Operator.MakeMongoObject(o));
            }
            return	MongoList;
        }
    };
    /**
     * Filled once by the static block below. These declarations must stay above that block,
     * because static initializers run in text order and the block would otherwise write into maps
     * that do not exist yet.
     */
    private static	final	HashMap<Class<?>,	Byte>				MapClassMark	=	new	HashMap<>();
    private static	final	HashMap<Class<?>,	ObjectOperator>	MapClassOperator	=	new	HashMap<>();
    private static	final	HashMap<Byte,	ObjectOperator>	    MapMarkOperator	=	new	HashMap<>();

    /**
     * Every class passed gets the same mark and operator, so an int field and an Integer field
     * write identical bytes. Each call adds one entry to the mark-to-operator map.
     */
    private	static	final	void		RegisterClassMark(byte	Mark,	ObjectOperator	Operator,	Class<?>...	Classes)
    {
        for	(Class<?>	c	:	Classes){
            MapClassMark.put(c,	Mark);
            MapClassOperator.put(c,	Operator);
        }
        MapMarkOperator.put(Mark, Operator);
    }

    /**
     * Each mark must be used only once, since a repeated mark would replace the earlier operator
     * in MapMarkOperator. The operator fields above are already set when this block runs.
     */
    static
    {
        RegisterClassMark(ByteMark,		ByteOperator,	byte.class,		Byte.class);
        RegisterClassMark(BoolMark,		BoolOperator,	boolean.class,	Boolean.class);
        RegisterClassMark(ShortMark,	ShortOperator,	short.class,	Short.class);
        RegisterClassMark(CharMark,		CharOperator,	char.class,		Character.class);
        RegisterClassMark(IntMark,		IntOperator,	int.class,		Integer.class);
        RegisterClassMark(FloatMark,	FloatOperator,	float.class,	Float.class);
        RegisterClassMark(LongMark,		LongOperator,	long.class,		Long.class);
        RegisterClassMark(DoubleMark,	DoubleOperator,	double.class,	Double.class);

        // Wrapper arrays share their primitive array's mark. The operators copy them through
        // ArrayOf, and Read always returns the primitive array.
        RegisterClassMark(ByteArrayMark,   ByteArrayOperator,  byte[].class,   Byte[].class);
        RegisterClassMark(BoolArrayMark,   BoolArrayOperator,  boolean[].class,   Boolean[].class);
        RegisterClassMark(ShortArrayMark,  ShortArrayOperator, short[].class,  Short[].class);
        RegisterClassMark(CharArrayMark,   CharArrayOperator,  char[].class,   Character[].class);
        RegisterClassMark(IntArrayMark,    IntArrayOperator,   int[].class,    Integer[].class);
        RegisterClassMark(FloatArrayMark,  FloatArrayOperator, float[].class,  Float[].class);
        RegisterClassMark(LongArrayMark,   LongArrayOperator,  long[].class,   Long[].class);
        RegisterClassMark(DoubleArrayMark, DoubleArrayOperator, double[].class, Double[].class);

        // Only the base classes are registered. Subclasses reach these entries through the
        // superclass walks in WriteObjectMark and GetMark, or through the fallback in GetOperator.
        RegisterClassMark(PackedImageMark, PackedImageOperator, PackedImage.class);
        RegisterClassMark(DateMark, DateOperator, Date.class);
        RegisterClassMark(StringMark, StringOperator, String.class);
        RegisterClassMark(ObjectIDMark, IDOperator, ObjectId.class);
        RegisterClassMark(AOMark, AOOperator, AutomaticObject.class);
        RegisterClassMark(InsideMapMark,InsideMapOperator,InsideMapObject.class);
        RegisterClassMark(AOListMark, AOListOperator, AOList.class);
        RegisterClassMark(ListMark, ListOperator, ArrayList.class);
    }

    private static	final	Byte	GetMark(Class<?>	TheClass)	throws	Exception
    {
        Byte	Mark	=	null;
        //	A subclass (an automatic object or image of its own class) takes its registered base class's mark
        for	(Class<?>	c	=	TheClass;	Mark	==	null	&&	c	!=	null;	c	=	c.getSuperclass())
            Mark	=	MapClassMark.get(c);
        if	(Mark==null)	{
            throw	new	Exception("遇到了一个一个未知类型！"+TheClass.getName());
        };
        return	Mark;
    }
    
    /**
     * Tries an exact lookup first. Only subclasses of AutomaticObject and PackedImage have a
     * fallback; any other unregistered class throws, including a field declared as Object.
     */
    private	static	final	ObjectOperator GetOperator(Class<?>	TheClass)	throws	Exception
    {
        ObjectOperator	Operator	=	MapClassOperator.get(TheClass);
        if	(Operator	==	null){
            if	(AutomaticObject.class.isAssignableFrom(TheClass))
                Operator	=	AOOperator;
            else	if	(PackedImage.class.isAssignableFrom(TheClass))
                Operator	=	PackedImageOperator;
            else
                throw	new	Exception("遇到了一个一个未知类型！"+TheClass.getName());
        }
        return	Operator;
    }

    /**
     * Used on the read paths. An unknown mark byte, such as one from a stream out of step with its
     * writer, throws rather than being guessed at.
     */
    private static	final	ObjectOperator GetOperator(Byte	Mark)	throws	Exception{
        ObjectOperator	Operator	=	MapMarkOperator.get(Mark);
        if	(Operator	==	null){
            throw	new	Exception("遇到了一个一个未知类型！");
        }
        return	Operator;
    }

    /**
     * Null when the one-argument constructor is used. FindInMongo, the lookup overload of
     * ReadFromMongoRecord and WriteToMongoTable all need it set.
     */
    private MongoTable	mTable;

    public	MongoTable	getTable()
    {
        return	mTable;
    }

    private	Class<?>	mClass;

    /**
     * Maps a field name to its Field, for fields that carry Transport. Names must be unique across
     * the class chain, since a later put replaces an earlier one.
     */
    private	HashMap<String,	Field>	MapMemberField	=	new	HashMap<>();

    //	构造函数，把本类及其父类中带Transport注解的字段加入到一个哈希表中
    public	ClassStreamer(Class<?>	TheClass)
    {
        mClass	=	TheClass;
        // Walks from the class up to Object. A superclass field with the same name as a subclass
        // field is met later and replaces it in the map.
        for	(Class<?>	c	=	mClass;c	!=	null;	c	=	c.getSuperclass()){
            // An exception while scanning one class drops the rest of that class's fields, and the
            // scan carries on with its superclass.
            try	{
                Field Fields[]	=	c.getDeclaredFields();
                for	(Field	f	:	Fields){
                    Transport	st	=	f.getAnnotation(Transport.class);
                    if	(st != null){


                        MapMemberField.put(f.getName(),	f);
                        // setAccessible lets Read, Write and the Mongo methods get and set private
                        // fields.
                        f.setAccessible(true);
                    }
                }
            }	catch	(Exception	e)	{}
        }
    }

    /**
     * Same field scan, plus the table used by the Mongo lookup and save methods.
     */
    public	ClassStreamer(Class<?>	TheClass,	MongoTable	Table)
    {
        this(TheClass);
        mTable	=	Table;
    }

    /**
     * Reads the layout that Write produces: a short field count, then each field's name and value
     * with no mark, since the operator comes from the field's declared type. Fields absent from
     * the stream keep their current values, and each name must belong to a Transport field of this
     * class.
     */
    void	Read(DataInputStream	dis, Object	TheObject)	throws	Exception
    {
        int	Count	=	dis.readShort();
        for	(int	i	=	0; i < Count; i++){
            String	MemberName	=	dis.readUTF();
            Field	f	=	MapMemberField.get(MemberName);
            Class<?>	TheClass	=	f.getType();
            ObjectOperator	Operator	=	GetOperator(TheClass);
            // Array fields go through ArrayOf, so an Integer[] field receives an Integer[] copy of
            // the int[] the operator read.
            f.set(TheObject,	TheClass.isArray() ? ArrayOf(TheClass.getComponentType(), Operator.Read(dis)) : Operator.Read(dis));
        }
    }

    void	Write(DataOutputStream	dos, Object ao)	throws  Exception
    {
        // Values go into a side buffer first, because the count must come before them and is known
        // only after null, empty and non-stream fields have been skipped.
        ByteArrayOutputStream	baos	=	new	ByteArrayOutputStream();
        DataOutputStream	dos2	=	new	DataOutputStream(baos);
        String	nameString;
        Object	TheObject;
        int	Count	=	0;
        // HashMap order is not fixed, but Read looks fields up by name, so the writer's order need
        // not match the reader's.
        for (Field f : MapMemberField.values()){
            TheObject	=	f.get(ao);
            if	(TheObject!=null){
                Class<?>	TheClass	=	f.getType();
                Transport	st	=	f.getAnnotation(Transport.class);
                if	(st.InStream()){
                    // The operator comes from the declared type, the same choice that Read makes,
                    // so both sides agree without a mark.
                    ObjectOperator	Operator	=	GetOperator(TheClass);
                    // Skips empty strings, arrays, lists, maps and empty images. Fixed-width
                    // values are never empty.
                    if	(Operator.IsEmpty(TheObject)==false){
                        nameString	=	f.getName();
                        dos2.writeUTF(nameString);
                        Operator.Write(dos2, TheObject);
                        Count++;
                    }
                }
            }
        }
        // Pushes any bytes still held by dos2 into baos before its array is taken.
        dos2.flush();
        dos.writeShort(Count);	//	a short, as Read reads it
        dos.write(baos.toByteArray());
    }

    /**
     * Queries the table using the object's ID as _id and returns whatever mTable.query gives for
     * that query.
     */
    public	DBObject    FindInMongo(AutomaticObject	ao)
    {
        DBObject    QueryObject	= new BasicDBObject("_id", ao.getID());
        return mTable.query(QueryObject);
    }

    /**
     * Looks the record up by _id first and throws if there is none, then fills the fields as the
     * overload below does.
     */
    public	void		ReadFromMongoRecord(AutomaticObject ao,	boolean Verified)	throws	Exception
    {
        //	找到数据库的记录
        DBObject    QueryObject	= new BasicDBObject("_id", ao.getID());
        DBObject record	= mTable.query(QueryObject);
        if	(record == null){
            throw	new	Exception("没有找到数据！");
        }
        ReadFromMongoRecord(record, ao, Verified);
    }

    /**
     * Sets each InMongo field found in Record. A field marked MustVerify is set only when Verified
     * is true, so with Verified false it keeps its current value. Fields missing from the record,
     * or null there, are left unchanged.
     */
    public	void		ReadFromMongoRecord(DBObject Record, AutomaticObject ao, boolean Verified)
            throws  Exception
    {
        for	(Field	f	:	MapMemberField.values()){
            Object	o	=	Record.get(f.getName());
            if	(o != null){
                Transport	st	=	f.getAnnotation(Transport.class);
                if	(st.InMongo())	{
                    if	(st.MustVerify()==false||Verified==true){
                        ObjectOperator	Operator	=	GetOperator(f.getType());
                        // The conversion follows the field's declared type. For example, a Byte
                        // field takes the int that Mongo returns and narrows it through byteValue.
                        f.set(ao ,	Operator.AnalyzeFromMongoObject(o));
                    }
                }
            }
        }
    }

    /**
     * Builds a record keyed by the object's ID. Only InMongo fields that are non-null and not
     * empty are put, each in its operator's Mongo form, so a field left out here is left unchanged
     * on reading rather than cleared.
     */
    public	DBObject			WriteToMongoRecord(AutomaticObject ao)	throws  Exception
    {
        DBObject	Record	= new BasicDBObject("_id", ao.getID());
        Object	TheObject;
        for	(Field f: MapMemberField.values()){
            TheObject	=	f.get(ao);
            if	(TheObject != null){
                Transport	st	=	f.getAnnotation(Transport.class);
                if	(st.InMongo())	{
                    Class<?>	TheClass	=	f.getType();
                    ObjectOperator	Operator	=	GetOperator(TheClass);
                    if	(Operator.IsEmpty(TheObject)==false)
                        Record.put(	f.getName(),	Operator.MakeMongoObject(TheObject));
                }
            }
        }
        return	Record;
    }

    /**
     * Builds the record and passes it to the table's save, so it needs the constructor that takes
     * a table.
     */
    public	void		WriteToMongoTable(AutomaticObject ao)	throws  Exception
    {
        DBObject	Record	=	WriteToMongoRecord(ao);
        mTable.save(Record);
    }

    /**
     * Holds one streamer per class. Registering a class again replaces the earlier instance.
     */
    public static	final	HashMap<Class<?>,	ClassStreamer>	MapClassStreamer	=	new	HashMap<>();

    public	static	final	ClassStreamer	RegisterClassStreamer(Class<?>	TheClass)
    {
        ClassStreamer	cs	=	new	ClassStreamer(TheClass);
        MapClassStreamer.put(TheClass,	cs);
        return	cs;
    }

    /**
     * Same as the overload above, but with a table, so the Mongo lookup and save methods can be
     * used.
     */
    public	static	final	ClassStreamer	RegisterClassStreamer(Class<?>	TheClass,	MongoTable	Table)
    {
        ClassStreamer	cs	=	new	ClassStreamer(TheClass,	Table);
        MapClassStreamer.put(TheClass,	cs);
        return	cs;
    }
}
