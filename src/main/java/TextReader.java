/*
 * Loads a whole classpath resource into memory, then reads it back one character or line at a time
 * through an in-memory stream over data. readLine builds lines from readChar, dropping carriage
 * returns and stopping at line feeds. resetStream rewinds reading to the start of data, and close
 * drops both the bytes and the stream.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextReader
{
 public byte[] data;
 private InputStream stream;
 
 public TextReader(String fileName)
 {
  data = readBytes(fileName);
  // A missing resource leaves data and stream null, so readLine then returns null.
  if(data != null) resetStream();
 }
 
 public final byte[] readBytes(String fileName)
 {
  InputStream istream;
  int i = 0;
  int nSize = 0;
  int lastChunk = 0;
  // Chunks of 1024 bytes are kept in a slot array that doubles when full, for example from 32
  // slots to 64.
  byte[][] buf = new byte[32][1];
  byte[] tmp;
  
  if((istream = openResource(fileName)) == null) return null;
  
  while(true)
  {
   if(lastChunk == buf.length)
   {
    byte[][] chunks = buf;
    buf = new byte[lastChunk * 2][];
    System.arraycopy(chunks, 0, buf, 0, lastChunk);
   }
   buf[lastChunk] = new byte[1024];
   try
   {
    // a read may return less than asked before the end: fill the chunk
    nSize = 0;
    int n;
    while(nSize < 1024 && (n = istream.read(buf[lastChunk], nSize, 1024 - nSize)) > 0) nSize += n;
   }
   catch(Exception ex)
   {
    // A read error ends input and discards the bytes of the current chunk.
    nSize = 0;
   }
   i += nSize;
   // A short chunk marks the end; a file of an exact multiple of 1024 bytes ends with one extra
   // chunk holding 0 bytes.
   if(nSize != 1024) break;
   lastChunk++;
  }
  
  try
  {
   istream.close();
  }
  catch(Exception ex) { }
  
  tmp = new byte[i];
  i = 0;
  try
  {
   int cBytes = 0;
   for(int chunk = 0; chunk <= lastChunk; chunk++)
   {
    // Only the last chunk is partial, so 2500 bytes are copied as 1024, 1024 and 452.
    if(chunk == lastChunk) cBytes = nSize;
    else cBytes = 1024;
    System.arraycopy(buf[chunk], 0, tmp, i, cBytes);
    i += cBytes;
   }
  }
  catch(Exception e)
  {
   System.out.println("TextFile read file error");
   e.printStackTrace();
  }
  return tmp;
 }
 
 public final InputStream openResource(String fileName)
 {
   try
   {
     return getClass().getResourceAsStream(fileName);
   }
   catch(Exception e) { }
   return null;
 }
 
 public final void close()
 {
  data = null;
  try
  {
   stream.close();
   stream = null;
  }
  catch(IOException e)
  {
   e.printStackTrace();
  }
 }
 
 public final void resetStream()
 {
  stream = new ByteArrayInputStream(data);
 }

 public final String readLine()
 {
  if(data == null) return null;
  
  StringBuffer strBuf = new StringBuffer();
  int ch = 10;
  
  try
  {
   while(((ch = readChar()) != -1) && (ch != 10))
    if(ch != 13) strBuf.append((char)ch);
  }
  catch(IOException e)
  {
   e.printStackTrace();
  }
  
  // An empty buffer means end of input (null) when the last read gave -1, otherwise a blank line
  // ("").
  if(strBuf.length() == 0)
  {
   if(ch == -1) return null;
   return "";
  }
  return strBuf.toString();
 }
 
 public final int readChar()
  throws IOException
 {
  return readUtf8Char();
 }
 
 // Decodes one UTF-8 character whose bytes are XOR-masked with 62
 private final int readUtf8Char()
  throws IOException
 {
  int ch = 0;
  int nByte1 = 0;
  
  if((nByte1 = stream.read()) == -1) return -1;
  nByte1 ^= 62;
  if((nByte1 & 128) == 0)
  {
   ch = nByte1;
  }
  else if((nByte1 & 224) == 192)
  {
   int nByte2 = stream.read() ^ 62;
   // After unmasking, lead 0xC3 and continuation 0xA9 give (3 << 6) | 41 = 233.
   ch = ((nByte1 & 31) << 6) | (nByte2 & 63);
  }
  else if((nByte1 & 240) == 224)
  {
   int nByte2 = stream.read() ^ 62;
   int nByte3 = stream.read() ^ 62;
   ch = ((nByte1 & 15) << 12) | ((nByte2 & 63) << 6) | (nByte3 & 63);
  }
  // Any other lead byte returns 0 without reading further bytes.
  return ch;
 }
}
