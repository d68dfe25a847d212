package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;

/**
 * AppPlatform
 * 
 * Platform services: files, settings, logging, tables, tasks and resources
 * 
 */
public final class AppPlatform 
{
	private final static Hashtable userApis=new Hashtable();
	private static boolean userApisLoaded=false;
	
	private final static Hashtable resourceCache=new Hashtable();
	
	private final static Hashtable attributes=new Hashtable();
	
	private static TableStore tables=null;
	
	private static Logger log=null;
	
	private static String rootPath=null;
	
	static
	{
		log=Logger.getInstance();
 		tables=new TableStore();
		// The platform string is lowercased once at class load. getPlatform() falls back to "wtk"
		// when it is null.
		String name=System.getProperty("microedition.platform");
		platform=name==null?null:name.toLowerCase();
	}
	
	/**
	 * Reclaim a Java object hold by its native handle, call me when it is no longer
	 * needed
	 * 
	 */
	public static final void releaseHandle(Integer handle)
	{
		// Both releaseHandle and unlockHandle free the handle in HandleRegistry.
		HandleRegistry.removeFromCache(handle);
	} 
	
	/**
	 * Reclaim a Java object hold by its native handle, call me when it is no longer
	 * needed
	 * 
	 */
	public static final void unlockHandle(Integer handle)
	{
		HandleRegistry.removeFromCache(handle);
	}
	
	/**
	 * 
	 * Set persist setting value
	 */
	public static final void putSetting(String name,String value)
	{
		Config.putString(name,value);
	}
	
	/**
	 * Get persist setting value
	 */
	public static final String getSetting(String name)
	{
		return Config.getString(name);
	}
	
	/**
	 * 
	 * Set platform attribute value
	 */
	public static final void setAttribute(String name,Object value)
	{
		attributes.put(name,value);
	}
	
	/**
	 * Get platform attribute value
	 * 
	 */
	public static final Object getAttribute(String name)
	{
		return attributes.get(name);
	}
	
	/**
	 * Ensure the directory of path
	 */
	public static final boolean ensureDirectory(String path)
	{
		try
		{
			// A relative path is taken under the app root, as by the other file calls.
			path=resolvePath(path);
			
			// Directory URLs for FileConnection must end in '/'. Without it, exists() and mkdir()
			// would address a file rather than a directory.
			if(path!=null && !path.endsWith("/")) path=path+"/";
			
			FileConnection fc = (FileConnection)Connector.open(path, Connector.READ);
			try
			{
				if(fc.exists())  
				{
					return true;
				}
			}finally
			{
				fc.close();
			}
		}catch(Throwable e)
		{
			Logger.printError(e);
		}
		
		// Reached when the directory does not exist, or when the existence check threw. Only this
		// final directory is created, so its parent must already exist.
		try
		{
			FileConnection fc = (FileConnection)Connector.open(path, Connector.WRITE);
			try
			{
				fc.mkdir();
			}finally
			{
				fc.close();
			}
			
			return true;
		}catch(Throwable e)
		{
			Logger.printError(e);
			return false;
		}
	}
	
	/**
	 * Find the best root path of file system
	 */
	private final static String findRootPath()
	{
		if(rootPath==null)
		{
			String bestRoot=null;
			
			try
			{
				String[] roots=listRootDirs();

				for(int i=0;i<roots.length;i++)
				{
					String ts=roots[i].toLowerCase();
					if(ts.indexOf("e:")>=0) 
					{
						bestRoot=roots[i];
						break;
					}
					else if(ts.indexOf("c:")>=0) 
					{
						bestRoot=roots[i];
					}
				}

				if(bestRoot==null)
				{
					bestRoot=roots.length>0?roots[roots.length-1]:"";
				}
	
				// rootPath is assigned before the directory is checked, so a later call reuses
				// this value even if creating the directory failed.
				rootPath="file://localhost/"+
						 bestRoot+
						 AppPlatform.getVendorName()+
						 "/";
				
				boolean exists=ensureDirectory(rootPath);				
			
				// If the vendor directory cannot be opened or created, the "Other/<vendor>/" path
				// under the same root is tried instead. Its result is not checked.
				if(!exists)
				{
					rootPath="file://localhost/"+
							 bestRoot+
							 "Other"+
							 "/"+
							 AppPlatform.getVendorName()+
							 "/";
					
					ensureDirectory(rootPath);
				}
			}catch(Throwable e)
			{
				log.error("app root>"+e.getMessage());
			}
		}
		
		return rootPath;
	}
	
	/**
	 * Read file context as text
	 * 
	 */
	public static final String readTextFile(String fileName)
	{
		StringBuffer content2String=new StringBuffer();
		byte[] content=readFileBytes(fileName);
		
		char[] cbuf=new char[1024];
		
		try
		{
			// Decodes with the platform default encoding. A null byte array from readFileBytes
			// ends in the catch, so this method returns null.
			ByteArrayInputStream bis=new ByteArrayInputStream(content);
			InputStreamReader inread = new InputStreamReader(bis);
			
			int readlen=0;
			while((readlen=inread.read(cbuf))>0)
			{
				content2String.append(cbuf,0,readlen);
			}     
			
			return content2String.toString();
		}catch(Throwable e)
		{
			log.error("file2String error,"+e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Get array of files with fullname,INCLUDE fold(append slash)
	 * 
	 */
	public final static String[] listFiles(String path) 
	{
		String[] ret=null;
				
		FileConnection fc=null;
		
		try
		{
			// Returns null when the directory is missing or on error. Entry names come from
			// FileConnection.list(), where directories end in '/'.
			fc=(FileConnection)Connector.open(resolvePath(path), Connector.READ_WRITE);
			
			if(fc!=null)
			{
				Vector files = null;
				Enumeration fileList = null;  
				  
				if(fc.exists())
				{
					String fileName=null;  
					fileList = fc.list();
					files = new Vector();
					while(fileList.hasMoreElements())
					{  
						fileName = (String)fileList.nextElement();
						files.addElement(fileName); 
					}
					
					ret=new String[files.size()];
					
					for(int i=0;i<ret.length;i++)
					{
						ret[i]=(String)files.elementAt(i);
					}
					
					files.removeAllElements();
					files=null; 
					fileList=null;
				}
			}
		}catch(Throwable e)
		{
			log.error("isFile:"+e.getMessage());
		}
		finally
		{
			try
			{
				if(fc!=null)
					fc.close();
			}catch(Throwable e)
			{
				log.error("listFiles close:"+e.getMessage());
			}
		}
		
		return ret;
	} 

	/**
	 * Return indicate a file
	 * 
	 */
	public final static boolean isFile(String path) 
	{
		boolean ret=false;
		
		FileConnection fc=null;
		
		try
		{
			fc=(FileConnection)Connector.open(resolvePath(path), Connector.READ_WRITE);
			
			if(fc!=null)
			{
				if(!fc.exists()) return ret;
				
				// A missing path or an error gives false, as does a directory.
				ret=!fc.isDirectory();
			}
		}catch(Throwable e)
		{
			log.error("isFile:"+e.getMessage());
		}
		finally
		{
			try
			{
				if(fc!=null)
					fc.close();
			}catch(Throwable e)
			{
				log.error("isFile close:"+e.getMessage());
			}
		}
		
		return ret;
	} 
	
	/**
	 * Resolve file path
	 */
	private static String resolvePath(String fileName)
	{
		if(fileName==null || fileName.trim().length()<=0) return findRootPath();
		
		String ret=null;
		String _path=fileName.trim();
		
		if(fileName.startsWith("file://"))
		{
			ret=fileName.trim();
	 	}else
		{
			ret=findRootPath()+
				(_path.startsWith("/")?_path.substring(1):_path);
		}
		
		return ret;
	}
	
	/**
	 * Test if file exists
	 * 
	 */
	public final static boolean fileExists(String fileName) 
	{
		boolean ret=false;
		
		FileConnection fc=null;
		
		try
		{
			fc=(FileConnection)Connector.open(resolvePath(fileName), Connector.READ_WRITE);
			
			if(fc!=null)
			{
				ret=fc.exists();
			}
		}catch(Throwable e)
		{
			log.error("fileExists:"+e.getMessage());
		}
		finally
		{
			try
			{
				if(fc!=null)
					fc.close();
			}catch(Throwable e)
			{
				log.error("fileExists close:"+e.getMessage());
			}
		}
		
		return ret;
	} 
	
	/**
	 * Load the bytes of the RMS record stored under key
	 */
	public static final byte[] loadRecord(String key)
	{
		RmsStore.open();
		byte[] ret=RmsStore.read(key);
		RmsStore.close();
		
		return ret;
	}
	 
	/**
	 * Load content of file
	 * 
	 */
	public static final byte[] readFileBytes(String fileName)
	{
		FileConnection fc=null;
		InputStream fin=null;
		
		try
		{
			fc= (FileConnection) Connector.open(resolvePath(fileName), Connector.READ);
			
			if(fc!=null && fc.exists())
			{
				// The file is accepted only when exactly fileSize() bytes arrive. An empty file, a
				// missing file, a short read or any error returns null.
				int cLen=(int)fc.fileSize();
				fin=fc.openInputStream(); 
				int rlen=0;
				int readlen=0;
				
				byte[] content=new byte[cLen];   
				
				if(fin!=null)
				{
					while((readlen=fin.read(content,rlen,cLen-rlen))>0)
					{
						rlen+=readlen;
						if(rlen==cLen) return content;
					}
				}
			}
		}catch(Throwable e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{
				if(fin!=null) fin.close();
				if(fc!=null) fc.close();
			}catch(Throwable e){}
		}
		
		return null;
	}
	
	/**
	 * Save text to the RMS record under key
	 */
	public static final boolean saveTextRecord(String key,String content,boolean append)
	{
		RmsStore.open();
		boolean ret=RmsStore.writeString(key,content,append);
		RmsStore.close();
		
		return ret;
	}
	
	/**
	 * Save text to special file
	 */
	public static final boolean saveTextFile(String fileName,String text,boolean append) 
	{ 
		ByteArrayOutputStream bos=null;
		
		try
		{
			bos=new ByteArrayOutputStream();
			// Encodes with the platform default encoding, matching readTextFile.
			OutputStreamWriter stream = new OutputStreamWriter(bos); 
			stream.write(text); 
			stream.flush();
			
			return saveFile(fileName,bos.toByteArray(),append);
		}catch(Throwable e)
		{
			log.error("saveFile error,"+e.getMessage());
		}
		finally
		{
			try
			{
				if(bos!=null) bos.close();
				bos=null;
			}catch(IOException e){}
		}
		
		return false;
	}
	
	/**
	 * Read through the stream and return size has been read
	 */
	private final static long countBytes(DataInputStream is,long dest)throws IOException
	{
		long toSkip=dest;
		// One 2048-byte buffer is allocated on first use and shared by every later call.
		if(copyBuffer==null)
		{
			copyBuffer=new byte[2048];
		}

		byte[] bs=copyBuffer; 
		if(dest<=0) return 0;

		while(true)
		{
			if(toSkip>0)
			{
				int len=is.read(bs,0,(int)Math.min(bs.length,toSkip));
				if(len<0) break;
				toSkip-=len;
			}else
			{
				break;
			}
		}

		return dest-toSkip; 
	} 
	
	private static byte[] copyBuffer=null;
	/**
	 * Save bytes with skey
	 * 
	 */ 
	public static final boolean saveRecord(String key,byte[] content,boolean append)
	{
		RmsStore.open();
		boolean ret=RmsStore.write(key,content,append);
		RmsStore.close();
		
		return ret;
	}
	 
	/**
	 * Save bytes to special file
	 */
	public final static boolean saveFile(String path,byte[] content,boolean append)
	{
		FileConnection fc = null;
		OutputStream fout=null;
		DataInputStream is=null;

		String url=resolvePath(path);
		
		try
		{    
			String parent=url.substring(0,url.lastIndexOf('/'));
			if(!ensureDirectory(parent)) return false;
				
			fc= (FileConnection) Connector.open(url, Connector.READ_WRITE);
			
			if(fc!=null)
			{
				if(!fc.exists())
				{
					fc.create();
				}else if(!append)
				{
					// Without append the old content goes, so no tail of a longer old file stays.
					fc.truncate(0);
				}
				
				int oldLen=0;
				if(append)
				{
					is=fc.openDataInputStream();
					// The existing length is found by reading the whole stream and counting bytes,
					// scanning at most 267386880 bytes. The count then becomes the write offset,
					// so a file longer than that cap is appended to at the cap, not at its end.
					oldLen=(int)countBytes(is,267386880L);
 				}
				
				if(append && oldLen>0)
				{
					// openOutputStream(offset) starts writing at oldLen, so new bytes follow the
					// old content. Without an offset the write starts at byte 0 and overwrites
					// from there.
					fout=fc.openOutputStream(oldLen);
				}else
				{
					fout=fc.openOutputStream();
				}

				if(fout!=null)
				{  
					fout.write(content,0,content.length);
					return true; 
				}
			}
		}catch(Throwable e)
		{
			log.error("saveFile:"+e.getMessage());
		}
		finally
		{
			try
			{
				if(is!=null)
					is.close();
				is=null;
				
				if(fc!=null)
					fc.close();
				fc=null;
				
				if(fout!=null)
					fout.close();
				fout=null;
			}catch(Throwable e)
			{
				log.error("saveFile close:"+e.getMessage());
			}
		}
		
		return false;
	}
 				
	/**
	 * Get platform name
	 */
	public static final String getPlatformName()
	{
		return "JAVA";
	}
		
	/**
	 * Get vendor name
	 */
	public static final String getVendorName()
	{
		return "acmesoft";
	}
	
	/**
	 * Return root dir names
	 * 
	 */
	public final static String[] listRootDirs()
	{
		Enumeration eu=FileSystemRegistry.listRoots();
		
		Vector dirs=new Vector();
		while(eu.hasMoreElements())
		{
			dirs.addElement(eu.nextElement());
		}
		
		String[] dirNames=new String[dirs.size()];
		for(int i=0;i<dirs.size();i++)
		{
			dirNames[i]=dirs.elementAt(i).toString();
		}
		
		return dirNames;
	}
	
	/**
	 * Delete a file
	 */
	public final static boolean deleteFile(String path)
	{
		if(path==null) return false;
		path=resolvePath(path);
		
		try
		{
			FileConnection fc = (FileConnection)Connector.open(path);
			
			try
			{
				fc.delete();
			}finally
			{
				fc.close();
			}
			
			return true;
		}catch(Throwable e)
		{
			log.error(path);
			return false;
		}
	} 
	
	/**
	 * Open document from file or http url
	 * 
	 */
	public final static boolean openExternal(String resource,String type)
	{
		if("http".equals(type))
		{
			// platformRequest exists only from MIDP 2.0. On MIDP 1 these types return false, as
			// they also do if the request throws.
			if("2".equals(AppPlatform.getSystemProperty("MidpVer")))
			{
				try
				{
					return BaseMidlet.getInstance().platformRequest(resource);
				}catch(Throwable e){}
			}
		}
		else if("tel".equals(type))
		{
			if("2".equals(AppPlatform.getSystemProperty("MidpVer")))
			{
				try
				{
					return BaseMidlet.getInstance().platformRequest("tel:"+resource);
				}catch(Throwable e){}
			}
		}
		else if(resource!=null && resource.trim().length()>0 && type!=null && type.length()>0)
		{
			// Other types need a non-blank resource and type, and are handled by the user API
			// registered as "Document"; without one they return false.
			return Boolean.TRUE.equals(callUserApi("Document.OpenDocument",new Object[]{resource,type}));
		}
		
		return false;
	} 
	
	/**
	 * Create a resource,e.g. image
	 * 
	 */
	public final static Integer createResource(byte[] data,String kind)
	{
		// Null or empty data returns null and no handle is allocated. Only "IMAGE" is decoded
		// here; other kinds are created by the "Resource" user API.
		if(data!=null && data.length>0)
		{
			if("IMAGE".equals(kind))
			{
				return HandleRegistry.addToCache(Image.createImage(data,0,data.length));
			}else
			{
				Object ret=callUserApi("Resource.createResource",new Object[]{data,kind});
				return HandleRegistry.addToCache(ret);
			}
		}
		
		return null;
	}
  	
	/**
	 * Vibrate
	 */
	public static final void vibrate(int duration)
	{
		BaseMidlet.getInstance().getDisplay().vibrate(duration);
	}
	
	/**
	 * 
	 * Get current date time
	 * 
	 */
	public static final int[] getDateTime()
	{
		Calendar today=Calendar.getInstance();

		// The result is {year, month, day, hour 0-23, minute, second, day of week}.
		int[] ds=new int[7];
		
		ds[0]=today.get(Calendar.YEAR);
		ds[1]=today.get(Calendar.MONTH);
		ds[2]=today.get(Calendar.DAY_OF_MONTH);

		// HOUR runs 0-11, so PM adds 12: 3 PM gives 15 and midnight gives 0. MONTH is zero-based
		// (January is 0), and DAY_OF_WEEK follows Calendar, where Sunday is 1.
		if(today.get(Calendar.AM_PM)==0) ds[3]=today.get(Calendar.HOUR); else ds[3]=12+today.get(Calendar.HOUR);
		
		ds[4]=today.get(Calendar.MINUTE);
		ds[5]=today.get(Calendar.SECOND);
		
		ds[6]=today.get(Calendar.DAY_OF_WEEK);
		
		return ds;
	} 
	
	private static String platform; 
	/**
	 * Get platform 
	 */
	public final static String getPlatform() { return platform==null?"wtk":platform; }
 
	/**
	 * Invoke platform method
	 * 
	 * @param method  method name
	 * @param args    arguments
	 */
	public final static Object invokeMethod(Object handle,String method,Object[] args)
	{
		// Integer arguments that are live handles are replaced in place by their objects, so the
		// caller's array is changed. The method always returns null.
		if(handle==null || method==null || method.trim().length()<=0) return null;
		
		//native resource argument convert
		if(args!=null)
		{
			for(int i=0;i<args.length;i++)
			{
				if(args[i] instanceof Integer)
				{
					Integer argHandle=(Integer)args[i];
					
					Object targetObject=HandleRegistry.getFromCache(argHandle);
					if(targetObject!=null) args[i]=targetObject;
				}
			}
		}
		 
		return null;
	}
	
	/**
	 * Callback user api
	 * 
	 * @param method  method name
	 * @param args    arguments
	 */
	public final static Object callUserApi(String method,Object[] args)
	{
		if(method==null || method.trim().length()<=0) return null;
		
		// User APIs are loaded once, from the Config.getApis() map of API name to class name. The
		// flag is set even when some classes fail to load, so failed classes are not retried.
		if(!userApisLoaded)
		{
			Hashtable apis=Config.getApis();

			Enumeration eus=apis.keys();
						
			while(eus.hasMoreElements())
			{
				String id=(String)eus.nextElement();
				String className=(String)apis.get(id);
					
				try
				{
					// The class needs a public no-argument constructor and must implement UserApi.
					// Otherwise it is logged and skipped.
					Object api=Class.forName(className).newInstance(); 
						
					if(api instanceof UserApi)
					{
						userApis.put(id,api);
					}else
					{
						log.error("load user api error,class:"+className+" not implements UserApi.");
					}
				}catch(Throwable e)
				{		
					log.error("load user api error,"+e.getMessage());
				}
			}
				
			userApisLoaded=true;
		}
		
		// The name is split at the first '.', so "Document.OpenDocument" goes to the API
		// registered as "Document" with method "OpenDocument". A name without a dot, or starting
		// with one, returns null, as does a prefix that is not registered.
		int pos=method.indexOf('.');
		if(pos>0)
		{
			String name=method.substring(0,pos);
			String emethod=method.substring(pos+1);
			UserApi api=(UserApi)userApis.get(name);
			return api==null?null:api.callUserApi(emethod,args);
		}
		
		return null;
	}
	
	/**
	 * Create a object with fully class name
	 * 
	 */
	public final static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);

		}catch(Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * Log normal 
	 * 
	 * @param str
	 */
	public final static void logInfo(String str)
	{
		log.info(str);
	}
	
	/**
	 * Log verbose message
	 * 
	 * @param str
	 */
	public final static void logVerbose(String str)
	{
		if(Logger.isDebug())
			log.debug(str);
	}
	
	/**
	 * Logging error
	 * 
	 * @param str
	 */
	public final static void logError(String str)
	{
		log.error(str);
	}
	
	/**
	 * Log exception
	 * 
	 * @param prefix
	 * @param e
	 */
	public final static void logException(String prefix,Throwable e)
	{
		log.throwError(prefix,e);
	}
	
	/**
	 * Get log context
	 */
	public final static String getLogText()
	{
		return log.getLog();
	}
	
	/**
	 * Clear log current
	 */
	public final static void clearLog() 
	{
		log.clear();
	}
	
	/**
	 * Run task
	 * @param name name of task
	 * @param args arguments to function
	 */
	public final static Integer runTask(String name,Object[] args)
	{
		Task task=new Task(name,args);
		
		Scheduler.INSTANCE.schedule(task);
		
		// The task is queued before its handle is returned, so it may already be running when the
		// caller gets the handle.
		return HandleRegistry.addToCache(task);
	}
	
	/**
	 * Run Task with control
	 */
	public final static Integer runTaskAsync(String name,Object[] args,boolean autoRelease)
	{
		Task task=new Task(name, args, autoRelease);
		
		// The handle is taken before the task is queued, so an autoRelease task cannot free it
		// before it exists.
		Integer handle=HandleRegistry.addToCache(task);
		
		TaskScheduler.INSTANCE.addTask(task);
		
		return handle;
	}
	
	/**
	 * Create a result handler whose result will be assigned to
	 * the variable of the expression
	 */
	public final static Integer createResultHandler(String exp,String var,Object[] envs)
	{
		ResultHandler handler=new ResultHandler(exp,var,envs);
		
		return HandleRegistry.addToCache(handler);
	}
	
	/**
	 * Serialize variable to Array bytes
	 * 
	 */
	public final static byte[] serialize(Object value)
	{
		ByteArrayOutputStream bos=null;
		DataOutputStream os=null;
		byte[] ret=null;
		
		try
		{
			bos=new ByteArrayOutputStream();
			os=new DataOutputStream(bos);
			
			// Any exception is logged and null is returned. deserialize swallows its exceptions
			// and returns null, also for null or empty input.
			HandleRegistry.writeObject(value,os);
			
			ret=bos.toByteArray();
		}catch(Exception e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{
				if(os!=null) os.close();
				if(bos!=null) bos.close();
			}catch(Throwable e){}
		} 
		
		return ret;
	}
	
	/**
	 * Deserialize from Array bytes
	 * 
	 */
	public final static Object deserialize(byte[] data)
	{
		if(data==null || data.length==0) return null;
		
		ByteArrayInputStream bis=null;
		DataInputStream is=null;
		Object ret=null;
		
		try
		{
			bis=new ByteArrayInputStream(data);
			is=new DataInputStream(bis);
			
			ret=HandleRegistry.readObject(is);
		}catch(Exception e)
		{
			
		}finally
		{
			try
			{
				if(is!=null) is.close();
				if(bis!=null) bis.close();
			}catch(Throwable e){}
		}
		
		return ret;
	}
	
	/**
	 * Split string according sep
	 *   
	 */
	public static final String[] splitString(String src,String sep)
	{
		int count=0;
		int p=0;
		int lp=p;
		
		try
		{
			// First pass counts the pieces: the number of separators plus one. For "a,,b" split on
			// "," there are 2 separators, so the result is {"a","","b"}. A trailing separator
			// yields a final "".
			while((p=src.indexOf(sep,lp))>=0)
			{
				count++;
				lp=p+sep.length();
			}
			
			if(lp<=src.length()) 
			{
				count++;
			}
			
			String[] ret=new String[count];
			
			//skip next sep
			int last=0;
			// Second pass cuts each piece between consecutive separators. The last piece takes the
			// remainder of the string.
			for(int i=0;i<count;i++)
			{
				int b=last;
				last=src.indexOf(sep,b);
				if(last>=0)
				{ 
					ret[i]=src.substring(b,last);
					
					last=last+sep.length();
				}else
				{
					ret[i]=src.substring(b);
				}
			}
			
			return ret;
			
		}catch(Throwable e)
		{
			log.error("split error:"+e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * GET url on the background worker; the ResultHandler of handle then gets the answer
	 * 
	 * @param url  URL to get
	 * @param handle handle of the ResultHandler
	 */
	public final static synchronized void httpGet(String url,Integer handle)
	{
 		Object bean=HandleRegistry.getFromCache(handle);
		
		// A handle that does not resolve to a ResultHandler gives a null handler.
		HttpService.INSTANCE.get(url,bean instanceof ResultHandler?(ResultHandler)bean:null);
	}
	
	/**
	 * POST arr to url on the background worker; the ResultHandler of handle then gets the answer
	 * 
	 * @param url  URL to post to
	 * @param arr body to send
	 */ 
	public final static synchronized void httpPost(String url,byte[] arr,Integer handle)
	{
 		Object bean=HandleRegistry.getFromCache(handle);
		
		HttpService.INSTANCE.post(url,arr,bean instanceof ResultHandler?(ResultHandler)bean:null);
	}
	
	/**
	 * POST arr to url asking for the first len bytes of the answer (an HTTP Range); the
	 * ResultHandler of handle then gets the answer
	 * 
	 * @param url  URL to post to
	 * @param arr body to send
	 * @param len whole len for first block
	 */ 
  	public final static synchronized void httpPostRange(String url,byte[] arr,int len,Integer handle)
	{
		Object bean=HandleRegistry.getFromCache(handle);
			
		HttpService.INSTANCE.postRange(url,arr,len,bean instanceof ResultHandler?(ResultHandler)bean:null);
	}
	
	/**
	 * POST arr[offset, offset+len) to url on the background worker; the ResultHandler of handle
	 * then gets the answer
	 * 
	 * @param url  URL to post to
	 * @param arr bytes to send a slice of
	 * @param offset offset of arr
	 * @param len data len to copy
	 */ 
	public final static synchronized void httpPostSlice(String url,byte[] arr,int offset,int len,Integer handle)
	{
		Object bean=HandleRegistry.getFromCache(handle);
			
		HttpService.INSTANCE.postSlice(url,arr,offset,len,bean instanceof ResultHandler?(ResultHandler)bean:null);
	}
 
	/**
	 * Get value at row and col at table
	 * @param table
	 * @param row
	 * @param field
	 * @return
	 */
	public final static Object getTableValue(String table,int row,String field)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			set.setCurrentRow(row);
			
			return set.getValue(field);
		}
		
		return null;
	}
	
	/**
	 * Get values of row
	 * @param table name of table
	 * @param row row
	 * @return array of objects with row
	 */
	public final static Object[] getTableRow(String table,int row)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			set.setCurrentRow(row);
			
			// Columns are read by 1-based index, so objs[0] holds column 1.
			Object[] objs=new Object[set.getMeta().size()];
			
			for(int i=0;i<objs.length;i++)
			{
				objs[i]=set.getValue(i+1);
			}
			
			return objs;
		} 
		
		return null;
	}
	
	/**
	 * Set value at row and col at table
	 * @param table
	 * @param row
	 * @param field
	 */
	public final static void setTableValue(String table,int row,String field,Object value)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			set.setCurrentRow(row);
			
			set.setValue(field, value);
		}
	}
	
	/**
	 * 
	 * Clear a table
	 */
	public final static void clearTable(String table)
	{
		tables.remove(table);
	}
	
	/**
	 * Create a named table
	 * @param table  
	 */
	public final static void createTable(String table) 
	{
		// An existing table with the same name is replaced by an empty one.
		tables.put(table,new DataSet());
	}
	
	/**
	 * Add row to end of table
	 * 
	 * @param table name of table
	 */
	public final static int addTableRow(String table)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			// Calls addRow on the table and returns its result. A missing table gives 0.
			return set.addRow();
		}
		
		return 0;
	}
	
	/**
	 * 
	 * Delete row from table
	 */
	public final static void deleteTableRow(String table,int row)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			set.setCurrentRow(row);
			set.removeCurrentRow();
		}
	}
	
	/**
	 * Define a column of table
	 * @param table
	 * @param name
	 * @param alias
	 * @param precision
	 * @param type
	 */
	public final static void addTableColumn(String table,String name,String alias,int precision,int type)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			// Defines a column, not a row. The empty first argument is passed as given.
			set.defineColumn("",name,alias,type,precision);
		}
 	}

	/**
	 * Remove a column from table
	 * 
	 * @param table table name
	 * @param field 
	 */
	public final static void removeTableColumn(String table,String field)
	{
		DataSet s=tables.get(table);
 		if(s!=null)
		{ 
			s.removeColumn(field); 
		}
	}
	
	/**
	 * Find rows by field key in table
	 * 
	 * @param table table name
	 * @param key  key name
	 * @param value value to match
	 * @param mode 1: equals;2: start with;3: end with;4: contains
	 */
	public final static int[] findTableRows(String table,String key,String value,int mode)
	{
		DataSet rs=tables.get(table);
		
 		if(rs!=null)
		{ 
			int idx=rs.columnIndex(key);
			
			Vector collection=new Vector();
			
			// Rows are numbered from 1. A null cell is compared as "".
			for(int i=1;i<=rs.getRowCount();i++)
			{
				rs.setCurrentRow(i);
				
				String ts=rs.getString(idx);
				ts=(ts==null?"":ts);
				
				// Modes 1-4 are equals, starts with, ends with and contains. Any other mode
				// matches nothing and gives an empty array. A missing table gives null.
				if(mode==1)
				{
					if(ts.equals(value)) collection.addElement(new Integer(i));
				}else if(mode==2)
				{
					if(ts.startsWith(value)) collection.addElement(new Integer(i));
				}else if(mode==3)
				{
					if(ts.endsWith(value)) collection.addElement(new Integer(i));
				}else if(mode==4)
				{
					if(ts.indexOf(value)>=0) collection.addElement(new Integer(i));
				}
			}
			
			int[] ret=new int[collection.size()];
			
			for(int i=0;i<collection.size();i++)
			{
				ret[i]=((Integer)collection.elementAt(i)).intValue();
			}
			
			return ret;
		}
 		
		return null;
	}
	
	/**
	 * Get row count
	 * @param table
	 * @return
	 */
	public final static int getTableRowCount(String table)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			// Returns the row count of the table, or 0 if the table does not exist.
			return set.getRowCount();
		}
		
		return 0;
	}
	
	/**
	 * Get sheme of table
	 * @param table name of table
	 * @return string array as Name#Alias#Type#size
	 */
	public final static String[][] getTableSchema(String table)
	{
		DataSet set=tables.get(table);
		if(set!=null)
		{
			String[][] sheme=new String[set.getMeta().size()][4];
			//Name#Alias#Type#Size
			for(int i=1;i<=set.getMeta().size();i++)
			{
				sheme[i-1][0]=set.getMeta().getName(i);
				sheme[i-1][1]=set.getMeta().getAlias(i);
				sheme[i-1][2]=DataSet.getTypeName(set.getMeta().getType(i));
				sheme[i-1][3]=set.getMeta().getPrecision(i)+"";
			}
			
			return sheme;
		}
		
		return null;
	}
	/**
	 * Test if table exists
	 * @param name name of table
	 * @return true as exists
	 */
	public final static boolean tableExists(String name) 
	{
		return tables.containsTable(name);
	}
	
	/**
	 * Get names of tables as String array
	 * @return
	 */
	public final static String[] listTables()
	{
		Enumeration eu=tables.keys();
		
		// The array is sized from count() before enumerating, so the table store must not change
		// during this call.
		String[] ret=new String[tables.count()];
		
		int i=0;
		while(eu.hasMoreElements())
		{
			ret[i++]=(String)eu.nextElement();
		}
		
		return ret;
 	}
	
	/**
	 * Serialize the tables named (all tables for null) to bytes, null on failure
	 * 
	 * @return
	 */
	public final static byte[] serializeTables(String[] names)
	{
		ByteArrayOutputStream bos=null;
		DataOutputStream os=null;
		byte[] ret=null;
		
		try
		{
			bos=new ByteArrayOutputStream();
			os=new DataOutputStream(bos);
			
			tables.writeTables(names,os);
			
			ret=bos.toByteArray();
		}catch(Exception e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{
				if(os!=null) os.close();
				if(bos!=null) bos.close();
			}catch(Throwable e){}
		} 
		
		return ret;
	}
	 
	/**
	 * Clear all tables
	 */
	public final static void clearAllTables()
	{
		 tables.clear();
	}
	 
	/**
	 * Append data to table,the tagged name will be ignored according content
	 * 
	 * @param table
	 * @param arr
	 */
	public final static void appendTables(String table,byte[] arr)
	{
		if(arr==null || arr.length==0) return;
 
		ByteArrayInputStream bis=null;
		DataInputStream is=null;
		
		try
		{
			bis=new ByteArrayInputStream(arr);
			is=new DataInputStream(bis);
		
			// Failures are logged and rethrown as RuntimeException, unlike serializeTables, which
			// returns null.
			tables.readTable(table, is);
		}catch(Exception e)
		{
			log.error("AppDataSet appendTableFromStream error,"+e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		finally
		{
			try
			{
				if(is!=null) is.close();
				if(bis!=null) bis.close();
			}catch(Throwable e){}
		}
	}
	
	/**
	 * Read DataSet array from bytes stream
	 * 
	 * @param arr
	 */
	public final static void readTables(byte[] arr)
	{
		if(arr==null || arr.length==0) return;
 
		ByteArrayInputStream bis=null;
		DataInputStream is=null;
		
		try
		{
			bis=new ByteArrayInputStream(arr);
			is=new DataInputStream(bis);
		
			tables.readAll(is);
		}catch(Exception e)
		{
			log.error("AppDataSet readFromStream error,"+e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		finally
		{
			try
			{
				if(is!=null) is.close();
				if(bis!=null) bis.close();
			}catch(Throwable e){}
		}
	}
 
	/** 
	 * Notify a change event to runtime
	 *  
	 * @param subject  name of changing subject, not null
	 * @param kind  1 cancel the request keyed by the subject, otherwise those keyed by the prefix
	 */
	public final static void notifyDataChanged(String subject,int kind)
	{
		int cancelled=0;
		
		// Kind 1 cancels the pending request keyed exactly by this subject; any other kind every
		// one whose key starts with it.
		if(1==kind) cancelled=HandlerRegistry.INSTANCE.cancel(subject);
		else cancelled=HandlerRegistry.INSTANCE.cancelByPrefix(subject);
		
		// Listeners are notified and the scheduler woken only when at least one was cancelled.
		if(cancelled>0)
		{
			AppRuntime.notifyChanged();
			
			TaskScheduler.INSTANCE.interrupt();
		}
	}
	
	/**
	 * Cache resource as zip format
	 */
	public final static synchronized boolean cacheResource(String skey,byte[] arr)
	{
		try
		{
			if(arr!=null && arr.length>0 && skey!=null && skey.trim().length()>0)
			{
				// The reader is built before the old entry is removed, so when parsing throws, the
				// previous cache entry for this key stays.
				ZipReader reader=new ZipReader(arr);
				
				resourceCache.remove(skey);
				
				//add to cache
				resourceCache.put(skey,reader);
				
				return true;
			}
		}catch(Exception e){}
		
		return false;
	}
	
	/**
	 * Load special resource and zipped in a single resource package for j2me
	 * 
	 * @param path   key of resource
	 * @param resource full path of resource located in jar archive
	 */
	public final static synchronized boolean loadResource(String path,String resource)
	{
		InputStream is=null;
		
		try
		{
			if(resource==null || resource.trim().length()<=0 || path==null || path.trim().length()<=0) return false;

			//unzip resource
			is=AppPlatform.class.getResourceAsStream(resource);
		
			// As in cacheResource, a resource that is missing or unreadable leaves the existing
			// entry for path untouched and returns false.
			ZipReader reader=new ZipReader(is);
			
			resourceCache.remove(path);
			
			resourceCache.put(path,reader);
			 
			return true;
		}catch(Exception e)
		{
			
		}finally
		{
			try
			{
				if(is!=null) is.close();
			}catch(Exception e){}
		}
		
		return false;
	}
	
	/**
	 * Read all content bytes of resource
	 * 
	 * @param rel  relate path of target resource
	 */
	public final static synchronized byte[] readStreamBytes(String rel)
	{
		InputStream fin=null;
		byte[] arr=null;
		
		try
		{
			fin=ResourceLoader.getResourceStream(rel, null);
			
			if(fin!=null)
			{
				// Read to the end: available() need not report the whole length of a jar resource.
				ByteArrayOutputStream bos=new ByteArrayOutputStream();
				byte[] buf=new byte[1024];
				int n;
				while((n=fin.read(buf))>0)
				{
					bos.write(buf,0,n);
				}
				arr=bos.toByteArray();
 			}
		}catch(Throwable e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{
				if(fin!=null) fin.close();
				fin=null;
			}catch(IOException e){}
		}
		
		return arr;
	}
	
	/**
	 * Read resource from cache
	 * 
	 * @param skey   key of resource
	 * @param rel  relate path of target resource
	 */
	public final static synchronized byte[] getCachedResource(String skey,String rel)
	{
		if(skey==null || skey.trim().length()<=0 || rel==null || rel.trim().length()<=0) return null;
		
		ZipReader reader=null;
		
		if((reader=(ZipReader)resourceCache.get(skey))!=null)
		{
			// One leading '/' is dropped because zip entry names are stored without it.
			return reader.extract(rel.startsWith("/")?rel.substring(1):rel);
		}
 		
		return null;
	}
	
	/**
	 * Clear cached resource
	 */
	public final static synchronized void clearResourceCache() 
	{
		resourceCache.clear();
	}
	 
	/**
	 * Get platform dependent property details
	 * 
	 * @param name  name of property
	 *   MidpVer:  value 1 or 2
	 *   CldcVer:  value 0 or 1
	 */
	public final static String getSystemProperty(String name)
	{
		if("MidpVer".equals(name))
		{
			String config=System.getProperty("microedition.profiles");
			
			// A profile such as "MIDP-2.0" contains "-2" after index 0, which gives "2". Anything
			// else, including a missing property, gives "1".
			if(config!=null && config.indexOf("-2")>0)
				return "2";
			else return "1";
		}else if("CldcVer".equals(name))
		{
			String config=System.getProperty("microedition.configuration");
			
			if(config!=null)
			{
				// "CLDC-1.1" gives "1". Anything else, including "CLDC-1.0" or a missing property,
				// gives "0".
				if(config.indexOf("1.0")>0) return "0";
				else if(config.indexOf("1.1")>0) return "1";
				else return "0";
			}else
			{
				return "0";
			}
		}
		
		return System.getProperty(name);
	}
	
	/**
	 * Flush log in cache to storage
	 */
	public final static void flushLog()
	{
		log.flush();
	}
	
	/**
	 * Serialize arguments to bytes for uploading
	 */
	public static final byte[] serializeArgs(Object[] objs)
	{
		if(objs==null) return null;
		
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		DataOutputStream os=new DataOutputStream(bos);
 		byte[] ret=null;

		try
		{
			// Two leading flags, both false, mark the payload as uncompressed, followed by each
			// object in order.
			os.writeBoolean(false);//not compressed
			os.writeBoolean(false);//IGNORED
			
			for(int j=0;j<objs.length;j++)
			{
				HandleRegistry.writeObject(objs[j],os);
			}

			ret=bos.toByteArray();
		}catch(Throwable e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{
				os.close();
				bos.close();
			}catch(Exception e){}
		} 
		
		return ret;
	}
	
	/**
	 * Inflate compressed bytes, null on failure
	 */
	public static final byte[] gunzip(byte[] src,int offset,int len)
	{
		byte[] arr=null;

		try
		{
			arr=GzipInflater.inflate(src,offset,len);
		}catch(IOException e)
		{
		}
	
		return arr; 
	}
	
	/**
	 * Deserialize arguments from bytes
	 */
	public final static Object deserializeArgs(byte[] data)
	{
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream is=new DataInputStream(bis);
		
		Object ret=null;

		try
		{
			// The layout is a compressed flag, a second flag, an int size, then a payload. Only
			// size 0 is decoded; any other size returns null.
			boolean compressed=is.readBoolean();
			boolean shared=is.readBoolean();
			int size=is.readInt();
			if(size==0)
			{
				if(compressed)
				{
					byte[] temp=null;
					int len=is.readInt();
					// The declared length must fit in the remaining bytes, so a corrupt length
					// cannot force a huge allocation.
					if(len<0 || len>is.available())
					{
						throw new IOException("invalid length:"+len);
					}
					temp=new byte[len];
					is.readFully(temp);
					
					// The payload is a gzip of the value, read as in the uncompressed branch.
					byte[] raw=gunzip(temp,0,len);
					if(raw!=null)
					{
						ret=HandleRegistry.readObject(new DataInputStream(new ByteArrayInputStream(raw)));
					}
				}
				else
				{ 
					ret=HandleRegistry.readObject(is);
				}
			}
		}catch(Throwable e)
		{
			Logger.printError(e);
		}finally
		{
			try
			{ 
				is.close();
 			}catch(IOException e)
			{
				Logger.printError(e);
			}
		}
		
		return ret;
	}
	
	public static void copyArray(Object src,int s,Object dest,int d,int size)
	{
		System.arraycopy(src,s,dest,d,size);
	}
	
	public static long currentTimeMillis()
	{
		return System.currentTimeMillis();
	}
	
	public static void runGc()
	{
		System.gc();
	}
	
	public static void notifyDestroyed()
	{
		 BaseMidlet.getInstance().notifyDestroyed();
	} 
	
    public static long totalMemory()
    {
    	return Runtime.getRuntime().totalMemory();
    }
    
	public final static long freeMemory()
    {
    	return Runtime.getRuntime().freeMemory();
    } 
}
