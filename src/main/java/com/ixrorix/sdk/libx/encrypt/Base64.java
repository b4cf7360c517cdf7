/*
 * Encodes and decodes Base64 for byte arrays and whole files through java.util.Base64. Every
 * encode path goes through the MIME encoder with a line length and a separator. An empty separator
 * inserts nothing, so the non-MIME overloads give plain single-line output, and mimeType true
 * gives 76-character lines joined by CRLF. Decoding uses either the basic decoder, which rejects
 * line breaks and other non-alphabet bytes, or the MIME decoder, which skips them. The array
 * methods let IllegalArgumentException escape, while the file methods catch every exception and
 * return false.
 */
package com.ixrorix.sdk.libx.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Base64 {

    /**
     * 进数组编码
     */
    public byte[] encode(String value){
        return encode(value,false);
    }
    /**
     * 进数组编码
     */
    public byte[] encode(byte[] value){
        return encode(value,false);
    }

    /**
     * 进数组编码
     * @param mimeType true:mime编码（换行符间隔依次为76长度）   false:普通编码
     */
    public byte[] encode(String value,boolean mimeType){
        return encode(value.getBytes(),mimeType);
    }
    /**
     * 进数组编码
     * @param mimeType true:mime编码（换行符间隔依次为76长度）   false:普通编码
     */
    public byte[] encode(byte[] value,boolean mimeType){
        // With an empty separator the 76 has no visible effect, because nothing is put between
        // lines.
        return encode(value,76,mimeType ? "\r\n" :"");
    }

    /**
     * 进数组编码
     * @param lineLength int:的长度间隔，则添加 separatorDatas 为字符，文本内容换行
     */
    public byte[] encode(String value,int lineLength, String strList){
        return encode(value.getBytes(),lineLength,strList);
    }
    /**
     * 进数组编码
     * @param lineLength int:的长度间隔，则添加 separatorDatas 为字符，文本内容换行
     */
    public byte[] encode(byte[] value,int lineLength, String strList){
        if (lineLength < 1){
            throw new IllegalArgumentException("lineLength must be greater than 1");
        }
        // The encoder rounds lineLength down to a multiple of 4, so 1 to 3 give no line breaks and
        // 10 gives lines of 8. A separator holding Base64 alphabet characters throws
        // IllegalArgumentException.
        return java.util.Base64.getMimeEncoder(lineLength,strList.getBytes()).encode(value);
    }



    /**
     * 文件流编码
     */
    public boolean encode(File file, File file2){
        return encode(file,file2,false);
    }
    /**
     * 文件流编码
     * @param mimeType true:mime编码（换行符间隔依次为76长度）   false:普通编码
     */
    public boolean encode(File file,File file2,boolean mimeType){
        return encode(file,file2,76,mimeType ? "\r\n" :"");
    }
    /**
     * 文件流编码
     * @param lineLength int:的长度间隔，则添加 separatorDatas 为字符，文本内容换行
     */
    public boolean encode(File file, File file2,int lineLength, String strList){
        if (lineLength < 1){
            throw new IllegalArgumentException("lineLength must be greater than 1");
        }
        // Resources close in reverse order, the input first and then the wrapping encoder. Closing
        // the encoder writes the last partial group with its padding and closes the output file.
        try (OutputStream os = java.util.Base64.getMimeEncoder(lineLength,strList.getBytes()).wrap(new FileOutputStream(file2));
             FileInputStream inputStream = new FileInputStream(file)) {

            byte[] bytes = new byte[4096];
            int i;
            while ((i = inputStream.read(bytes)) != -1) {
                os.write(bytes, 0, i);
            }
            // The true result only stands if closing also succeeds; an exception while closing
            // lands in the catch and gives false.
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }



    /**
     * 进行数组解码
     */
    public byte[] decode(String base64 ){
        return decode(base64,false);
    }
    /**
     *  进行数组解码
     */
    public byte[] decode(byte[] base64 ){
        return decode(base64,false);
    }

    /**
     * 进行数组解码
     * @param isMimeEncoder boolean true:传入的编码为mine 编码， false：传入的编码为非mine编码
     */
    public byte[] decode(String base64, boolean isMimeEncoder){
        return decode(base64.getBytes(),isMimeEncoder);
    }
    /**
     * 进行数组解码
     * @param isMimeEncoder boolean true:传入的编码为mine 编码， false：传入的编码为非mine编码
     */
    public byte[] decode(byte[] base64,boolean isMimeEncoder){
        java.util.Base64.Decoder decoder = null;
        if (isMimeEncoder){
            decoder = java.util.Base64.getMimeDecoder();
        }else {
            decoder = java.util.Base64.getDecoder();
        }
        return decoder.decode(base64);
    }

    /**
     * 文件解码
     */
    public boolean decode(File file, File file2){
        return decode(file,file2,false);
    }
    /**
     *  文件解码
     * @param isMimeEncoder boolean true:传入的编码为mine 编码， false：传入的编码为非mine编码
     */
    public boolean decode(File file, File file2,boolean isMimeEncoder){
        try {
            java.util.Base64.Decoder decoder = null;
            if (isMimeEncoder){
                decoder = java.util.Base64.getMimeDecoder();
            }else {
                decoder = java.util.Base64.getDecoder();
            }

            // The wrapped stream decodes as it reads, so malformed input surfaces as an
            // IOException from read and ends in false, with file2 possibly already partly written.
            try (InputStream is = decoder.wrap(new FileInputStream(file));
                 FileOutputStream fos = new FileOutputStream(file2)) {
                int hasRead;
                byte[] buffer = new byte[4096];
                while ((hasRead = is.read(buffer))!=-1){
                    fos.write(buffer, 0, hasRead);
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
