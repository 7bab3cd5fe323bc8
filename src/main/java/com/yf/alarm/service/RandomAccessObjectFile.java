/*
 * Stores GPS records as encrypted 16-byte slots in a random-access file. writeObject packs a
 * GPS_RECORD's six fields in little-endian order and AES-encrypts them with a key taken from an
 * MD5 of a fixed string. readObject reads 16 bytes, decrypts them with the same key and unpacks
 * them. seek and getObjectNum both treat the file as an array of 16-byte records. The static
 * helpers do the byte packing and unpacking for both directions.
 */
package com.yf.alarm.service;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessObjectFile extends RandomAccessFile {

	public RandomAccessObjectFile(String name, String mode)  
			throws FileNotFoundException {
		
		super(name, mode);
	}
	
   /**
    * Takes a record index, not a byte offset, so index 3 moves the pointer to byte 48; an
    * IOException is only printed, so the pointer may stay where it was.
    */
   public void seek(long index) { //move pointer to index  
         long pos = 16* index;  
        try {  
            super.seek(pos);  
        } catch (IOException e) { 
            e.printStackTrace();
        }  
   }
   /**
    * Reads 16 bytes from the current pointer, so calling this repeatedly after seek(n) walks
    * records n, n+1 and so on. If decryption throws, it returns the new, unfilled GPS_RECORD
    * instead of failing.
    */
   public GPS_RECORD readObject(){//read next object in file  
	   GPS_RECORD GpsRecord = new GPS_RECORD();
       byte[] data = new byte[16];
       try {
		read(data,0,16);

		String keyString=MD5.Md5Encrypt("CHANGE_ME_RECORD_KEY");
        byte[] key=keyString.getBytes();  
                 
        byte[] trueData = null;

        try {
			trueData = AES.decrypt(data, key);
		} catch (Exception e) {
			e.printStackTrace();
			return GpsRecord;
		}

        // The decrypted layout is bytes 0-3 latitude, 4-7 longitude, 8-11 angle, 12-13 speed, 14
        // type and 15 retain, which is the order writeObject concatenates them in.
        byte[] lateitude = new byte[4]; 
        byte[] longitude = new byte[4]; 
        byte[] angle = new byte[4]; 
        byte[] speed = new byte[2]; 
        byte[] type = new byte[1];
        byte[] retain = new byte[1];

        System.arraycopy(trueData, 0, lateitude, 0, 4); //copy 4 bytes data from trueData to lateitude (src,srcPos,dest,destPos,length)
        System.arraycopy(trueData, 4, longitude, 0, 4);
        System.arraycopy(trueData, 8, angle, 0, 4);
        System.arraycopy(trueData, 12, speed, 0, 2);
        System.arraycopy(trueData, 14, type, 0, 1);
        System.arraycopy(trueData, 15, retain, 0, 1);
                 
        GpsRecord.nLatitude = bytes2int(lateitude); 
        GpsRecord.nLongitude = bytes2int(longitude); 
        GpsRecord.nAngle = bytes2int(angle);
        GpsRecord.shSpeed = bytes2short(speed);
        GpsRecord.byType = type[0];
        GpsRecord.byRetain = retain[0];
        	
		} catch (IOException e) {
			e.printStackTrace();
		}       

       return GpsRecord;
   }
   
	/**
	 * The argument must be a GPS_RECORD; a ClassCastException is not caught here, because only
	 * IOException is.
	 */
	public void writeObject(Object o){//write an object at the current file pointer  
		 try {  
			GPS_RECORD GpsRecord = (GPS_RECORD)o;

			byte[] lateitude = int2bytes(GpsRecord.nLatitude);
			byte[] longitude = int2bytes(GpsRecord.nLongitude);
			byte[] bytes1 = bytesLinkBytes(lateitude,longitude);
			
			byte[] angle = int2bytes(GpsRecord.nAngle);
			byte[] speed = short2bytes(GpsRecord.shSpeed);
			byte[] bytes2 = bytesLinkBytes(angle,speed);
			
			byte[] type = byte2bytes(GpsRecord.byType);
			byte[] retain = byte2bytes(GpsRecord.byRetain);
			byte[] bytes3 = bytesLinkBytes(type,retain);
			
			// Joins the parts as latitude, longitude, angle, speed, type, retain, giving
			// 4+4+4+2+1+1 = 16 bytes before encryption.
			byte[] bytes4 = bytesLinkBytes(bytes1,bytes2);			
			byte[] bytesAllData = bytesLinkBytes(bytes4,bytes3);

			byte[] bytesAllDataEncrypt = null;

			String keyString=MD5.Md5Encrypt("CHANGE_ME_RECORD_KEY");

			byte[] key=keyString.getBytes();  

			try {
				bytesAllDataEncrypt = AES.encrypt(bytesAllData, key);
			} catch (Exception e) {
				e.printStackTrace();
			}

			write(bytesAllDataEncrypt);

		 } catch (IOException e) {
			 e.printStackTrace(); 
		}  
	}  
	
	/**
	 * Integer division drops a trailing partial slot, so a 50-byte file reports 3 records; -1 is
	 * returned only when length() fails.
	 */
	public long getObjectNum() { //return object number  
		long i = -1;  
		try {  
			i = super.length()/16;  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
	    return i;  
	}
	
	/**
	 * Little-endian, lowest byte first: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
	 */
	static byte[] int2bytes(int x) {
		byte[] b = new byte[4];
		
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) x;
			x = x >> 8;
		}
		return b;
	}
	
	/**
	 * Same order as int2bytes: 0x1234 becomes {0x34, 0x12}.
	 */
	static byte[] short2bytes(short x) {
		byte[] b = new byte[2];
		
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) x;
			x = (short) (x >> 8);
		}
		return b;
	}
	
	static byte[] byte2bytes(byte x){
		byte[] b = new byte[1];
		
		b[0] = x;
		return b;
	}
		
	static byte[] bytesLinkBytes(byte[] data1,byte[] data2){
		byte[] data3 = new byte[data1.length + data2.length];
		
		System.arraycopy(data1, 0, data3, 0, data1.length);//copy data1 to data3
		System.arraycopy(data2, 0, data3, data1.length, data2.length);//copy data2 to data3 after data1
		
		return data3;
	}
		
	/**
	 * The inverse of int2bytes. Masking with 0xFF stops sign extension, so {0xFF,0,0,0} gives 255,
	 * not -1; the shifted bytes never overlap, so += acts like OR.
	 */
	static int bytes2int(byte[] bRefArr) {   
	      int iOutcome = 0;
	    	byte bLoop;

	    for (int i = 0; i < bRefArr.length ; i++) {
	      bLoop = bRefArr[i];

	      iOutcome += (bLoop & 0xFF) << (8 * i);
	      
	    }
	    return iOutcome; 
	}   
	
	/**
	 * The compound += narrows the int sum back to short, so {0x34, 0x12} gives 0x1234, and {0xFF,
	 * 0xFF} wraps to -1.
	 */
	static short bytes2short(byte[] bRefArr) {   
		short iOutcome = 0;
		byte bLoop;

	    for (int i = 0; i < bRefArr.length ; i++) {
	      bLoop = bRefArr[i];

	      iOutcome += (bLoop & 0xFF) << (8 * i);
	      
	    }
	    return iOutcome; 
	}   
		
}
