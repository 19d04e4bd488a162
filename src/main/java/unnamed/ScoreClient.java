/*
 * Runs leaderboard requests against an HTTP service on a background thread and reports each result
 * to a GameMenu. A public start method records its arguments and an action code, sets the shared
 * busy flag and starts a thread on run, which builds a query string, sends it through
 * openConnection and readResponse, parses the reply with QueryParser and checks its STATUS value.
 * Failures become negative error codes through fail and go to the matching listener callback, and
 * run ends by calling releaseScoreClient from its finally block. The static busy and cancelled
 * flags are shared by all instances, so only one request runs at a time and cancel stops it at the
 * next check.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreClient implements Runnable
{       
	private GameMenu listener;
	
	/**
	 * Set by each start method and cleared by the worker when it finishes or sees a cancel; while
	 * true, start calls return without doing anything.
	 */
	public static boolean busy = false;
	
	public HttpConnection connection = null; 
	
	/**
	 * Replaced by an entry of gameIds before each rank request; register and login do not send it.
	 */
	private int gameId = 1050;
	
	/**
	 * Filled from the comma list given to the constructor; holds at most 16 IDs, indexed by the
	 * gameId argument of the rank methods.
	 */
	private int gameIds[] = new int[16];
	
	/**
	 * 1 register, 2 login, 3 rank range, 4 save rank, 5 rank vicinity; run switches on it.
	 */
	private int action = -1;
	
	public String nickname = "";
	
	public String password = "";
	
	/**
	 * STATUS value of the last reply; run also reuses it for the UserID or First string before
	 * parsing, and clears it when done.
	 */
	public String status = null;
	
	public int userId = 0;
	
	public long rank = 0;
	
	public static boolean cancelled = false;
	
	/**
	 * Time the latest request started, or -1 after cancel; read by isTimedOut.
	 */
	private long startTime = -1;
	
	private String baseUrl;
	
	/**
	 * Set by fail and reported by the catch blocks in run.
	 */
	private byte errorCode = -1;
	
	public ScoreClient(String url, String gameIDs, GameMenu listener)
	{
		baseUrl = url;
		
		String gId = null;
		int pos = 0;
		int k = 0;
		
		// Example: for "1050,1051" the comma at index 4 yields "1050" and the last index, 8,
		// yields "1051", its substring running to i + 1 so the final character is kept.
		for (int i = 0; i < gameIDs.length(); i++)
		{
			if (gameIDs.charAt(i) == ',' || i == gameIDs.length()-1)
			{	
				gId = gameIDs.substring(pos, ((i == gameIDs.length() - 1) ? i + 1 : i ));
				gameIds[k] = Integer.parseInt(gId);
				pos = i+1;
				k++;
			}
		}
		
		this.listener = listener;
	}
	
	/**
	 * Only sets flags: the worker notices cancelled at its next check and returns with no result
	 * callback. releaseScoreClient is called here at once and again by the worker's finally block
	 * when it ends.
	 */
	public final void cancel()
	{
		cancelled = true;
		
		startTime = -1;
		
		listener.releaseScoreClient();
	}
	
	public final void run()
	{
		
	try {	
			// Reset so any exception not raised through fail is reported as -1.
			errorCode = -1;
			
			StringBuffer request;
			Hashtable response;
			
			int id;
			NamedValue[] ranks;
	
			switch (action)
			{
				case 3 :									// get range
					try {
							request = new StringBuffer();
							request.append("Action").append("=").append("GetRankRange").append("&");
							request.append("GameId").append("=").append(gameId).append("&");
							request.append("RangeStart").append("=0").append("&");
							request.append("Club").append("=");
							
							 // A null reply means a cancel was seen during the request; busy is
							 // already cleared and no result callback is made.
							 response = request(request);
							if (response == null)
								return;
					
							// Each known failure STATUS maps to its own code; fail throws, so the
							// catch below reports it.
							if ("UnknownGameId".equals(status))
							{
								fail((byte) -7);
							}
							else
							if (!"OK".equals(status))
							{
								fail((byte) -1);
							}
							
							if (cancelled)
							{
								busy = false;
								return;
							}
	
							ranks = parseRanks(response);
	
							busy = false;
							
							listener.onTopListResult(0, ranks);
					} 
					catch (Exception e) 
					{
						busy = false;	
						
						// errorCode is negative here, so the listener can tell it from the 0 sent
						// on success.
						listener.onTopListResult(errorCode,null);
					}
					break;
				case 5 :									// get vicinity
					try {
							
							request = new StringBuffer();
							request.append("Action").append("=").append("GetRankVicinity").append("&");
							request.append("GameId").append("=").append(gameId).append("&");
							request.append("UserID").append("=").append(userId).append("&");
							request.append("Club").append("=");
					
							 response = request(request);
							if (response == null)
								return;
							
							if ("UnknownGameId".equals(status))
							{
								fail((byte) -7);
							}
							else
							if ("RankNotExists".equals(status))
							{
								fail((byte) -8);
							}
							else
							if (!"OK".equals(status))
							{
								fail((byte) -1);
							}
							
							if (cancelled)
							{
								busy = false;
								return;
							}
	
							// The First entry is parsed as an int and passed to the listener with
							// the ranks; a missing or non-numeric value reports -104.
							status = (String)response.get("First");
	
							id = -1;
	
							try
							{
								id = Integer.parseInt(status);
							} 
							catch (final NumberFormatException e) 
							{
							    fail((byte) -104);
							}
							
							if (cancelled)
							{
								busy = false;
								return;
							}
	
							ranks = parseRanks(response);
							
							if (cancelled)
							{
								busy = false;
								return;
							}
	
							busy = false;
	
							listener.onRankVicinityResult(0, ranks, id);
					} 
					catch (Exception e) 
					{
						busy = false;	
						
						listener.onRankVicinityResult(errorCode, null, -1);
					}
					break;
				case 1 :									// register user
				case 2 :
					
					try {
	
					
						request = new StringBuffer();
						request.append("Action").append("=");
						if (action == 1) 
						{
							request.append("RegisterUser");
						}
						else 
						{
							request.append("LoginUser");
						}
		
						// Nickname and password are percent-encoded by urlEncode.
						request.append("&").append("Nickname").append("=").append(urlEncode(nickname));
						request.append("&").append("Password").append("=").append(urlEncode(password));
						
					 	response = request(request);
						if (response == null)
							return;						
						
						if ("UnknownGameId".equals(status))
						{
							fail((byte) -7);
						}
						else
						if ("NicknameAlreadyExists".equals(status))
						{
							fail((byte) -3);
						}
						else
						if ("InvalidLogin".equals(status))
						{
							fail((byte) -4);
						}
						else
						if ("InvalidPassword".equals(status))
						{
							fail((byte) -5);
						}
						else
						if (!"OK".equals(status))
						{
							fail((byte) -1);
						}
						
						if (cancelled)
						{
							busy = false;
							return;							
						}
	
						// On success the reply's UserID is the id passed to the listener; on
						// failure the negative errorCode takes its place in the same argument.
						status = (String)response.get("UserID");
	
						id = -1;
	
						try 
						{
						    id = Integer.parseInt(status);
						} 
						catch (final NumberFormatException e) 
						{
						    fail((byte) -104);
						}
						
						busy = false;					
						
						// Register (action 1) reports through onRegisterResult and login (action 2)
						// through onLoginResult.
						if (action == 1) 
						{
							listener.onRegisterResult(id, nickname, password);
						}
						else 
						{
							listener.onLoginResult(id, nickname, password);
						}
					}
					catch(Exception ex)
					{
						busy = false;	
						
						if (action == 1) 
						{
							listener.onRegisterResult(errorCode, nickname, password);
						}
						else 
						{
							listener.onLoginResult(errorCode, nickname, password);
						}
					}
					break;
	
				case 4 :									// save rank
					try {								
							request = new StringBuffer();
							request.append("Action").append("=").append("SaveUserRank").append("&");
							request.append("GameId").append("=").append(gameId).append("&");
							request.append("UserID").append("=").append(userId).append("&");
							// Sends the score and an empty CustomData value.
							request.append("Rank").append("=").append(rank).append("&");
							request.append("CustomData").append("=");
							
						 	response = request(request);
							if (response == null)
								return;												
							
							if ("UnknownGameId".equals(status))
							{
								fail((byte) -7);
							}
							else
							if ("UnknownUserId".equals(status))
							{
								fail((byte) -6);
							}
							else
							if (!"OK".equals(status))
							{
								fail((byte) -1);
							}						
							
							busy = false;	
							
							listener.onSaveResult(0);
					}
					catch(Exception e)
					{
							busy = false;	
							
							listener.onSaveResult(errorCode);					
					} 
					break;
			}
		}
		finally
		{		
			// Runs on every exit, including the early returns on cancel.
			status = null;
			
			listener.releaseScoreClient();
		}
	}
	
	/**
	 * Checks cancelled after each stage, clearing busy and returning null when set so run can stop
	 * quietly; otherwise it leaves the reply's STATUS in status for run to inspect.
	 */
	private Hashtable request(StringBuffer request) throws Exception
	{
		connection = this.openConnection(request.toString());
		if (cancelled)
		{
			busy = false;
			if (connection != null)
			{
				// Only this check closes the connection here; after it, readResponse closes the
				// connection itself.
				connection.close();
			}
			return null;			
		}
		
		byte[] responseBuffer = this.readResponse(connection);
		if (cancelled)
		{
			busy = false;
			return null;			
		}

		Hashtable response = QueryParser.parse(responseBuffer,"UTF-8");
		
		if (cancelled)
		{
			busy = false;
			return null;			
		}
		
		status = (String)response.get("STATUS");
		
		if (cancelled)
		{
			busy = false;
			return null;			
		}
		
		return response;
	}
	
	/**
	 * Records the code, then throws a bare Exception that the enclosing catch in run turns into a
	 * listener callback.
	 */
	private void fail(byte err)throws Exception
	{
		errorCode = err;
		throw new Exception();
	}
	
	/**
	 * Percent-encodes the UTF-8 bytes, keeping only letters, digits and - _ . ~; a space becomes
	 * %20 and é becomes %C3%A9. Falls back to the platform encoding if UTF-8 is unsupported.
	 */
	private static String urlEncode(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			bytes = s.getBytes();
		}
		
		StringBuffer sb = new StringBuffer();
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < bytes.length; i++)
		{
			int c = bytes[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.' || c == '~')
			{
				sb.append((char) c);
			}
			else
			{
				sb.append('%').append(hex.charAt(c >> 4)).append(hex.charAt(c & 0x0f));
			}
		}
		return sb.toString();
	}
	
	public final void registerUser(String nickName, String password)
	{
		if (busy)
		{
			return;
		}
		
		busy = true;
		// Reset here and not in run, so a cancel left over from an earlier request does not stop
		// this one, and a cancel before the worker starts is kept.
		cancelled = false;
		
		this.nickname = nickName;
		this.password = password;
		
		this.action = 1;
		
		Thread t = new Thread(this);
		t.start();
		
		// startTime is set after the thread starts; isTimedOut counts from here.
		startTime = System.currentTimeMillis();
	}
	
	public final void loginUser(String nickName, String password)
	{
		if (busy)
		{
			return;							
		}


		busy = true;
		cancelled = false;
		
		this.nickname = nickName;
		this.password = password;
		
		this.action = 2;
		
		Thread t = new Thread(this);
		t.start();
		
		startTime = System.currentTimeMillis();
	}	

	public final void saveRank(int id, long score, int gameId)
	{
		if (busy)
		{
			return;
		}
		
		busy = true;
		cancelled = false;
		
		this.userId = id;
		this.rank = score;
		
		// gameId is an index into gameIds, from 0 to 15, not the ID sent to the service.
		this.gameId = gameIds[gameId]; 		
		
		this.action = 4;

		Thread t = new Thread(this);
		t.start();
		
		startTime = System.currentTimeMillis();
	}
	
	public final void getRankRange(int gameId)
	{
		if (busy)
		{
			return;
		}
		
		busy = true;
		cancelled = false;
	
		this.gameId = gameIds[gameId];		
		
		this.action = 3;
		
		Thread t = new Thread(this);
		t.start();
		
		startTime = System.currentTimeMillis();
	}
	
	public final void getRankVicinity(int gameId, int userId)
	{
		if (busy)
		{
			return;
		}
		
		busy = true;
		cancelled = false;
		
		this.gameId = gameIds[gameId];		
		this.userId = userId;
		
		this.action = 5;
		
		Thread t = new Thread(this);
		t.start();
		
		startTime = System.currentTimeMillis();
	}
	
	private NamedValue[] parseRanks(Hashtable response) 
	{       							
		// Every key except STATUS and First is taken as a name with an integer value, so the array
		// is sized for all keys less those two.
		NamedValue[] ranks = new NamedValue[response.size() -2];					

		String name = null;

	    Enumeration keys = response.keys();

	    int i = 0;

		while (keys.hasMoreElements())
		{
	    	 name = (String)keys.nextElement();
	    	 if (!name.equals("STATUS") && !name.equals("First"))
	    	 {
	    		 // A non-numeric value throws NumberFormatException, which run reports with
	    		 // errorCode -1.
	    		 ranks[i++] = new NamedValue(name,(Integer.parseInt((String)response.get(name))));
	    	 }
	    }

	    boolean isAnySwap = false;

		// Hashtable order is unspecified, so a bubble sort orders entries by value, highest first:
		// {a=5, b=9} becomes [b=9, a=5].
		do
		{
			isAnySwap = false;

			for (int j = 0; j < ranks.length - 1; j++)
			{
				if (ranks[j].value < ranks[j+1].value)
				{
					NamedValue rank = ranks[j];
					ranks[j] = ranks[j+1];
					ranks[j+1] = rank;
					isAnySwap = true;
				}
			}
		}
		while (isAnySwap);           

		return ranks;
	}

	
	/**
	 * True once more than 180000 ms, three minutes, have passed since the latest start; false
	 * before any start or after cancel, when startTime is -1.
	 */
	public final boolean isTimedOut()
	{		
		if (startTime <= 0)
		{
			return false;
		}
		
		if(System.currentTimeMillis() - startTime > 180000)
		{
			return true;
		}
		
		return false;
	}
	
/**
 * Opens baseUrl plus the query in read-write mode with timeout exceptions requested; any failure
 * becomes -100, and a cancel before opening returns null.
 */
public final HttpConnection openConnection(String param) throws Exception 
{
	HttpConnection connection = null;
	
	try 
	{	
	    if (cancelled)
	    	return null;
	    
		connection = (HttpConnection) Connector.open(baseUrl + "?" + param, Connector.READ_WRITE, true);			
	}
	catch(java.io.IOException iex)
	{	
		fail((byte) -100);
	}
	catch(Exception ex)
	{	
		fail((byte) -100);		
	} 

	return connection;
}

/**
 * Reads the body one byte at a time into memory; an IOException becomes -103 and a cancel returns
 * null. The finally block closes the stream and the connection, ignoring errors from closing.
 */
public final byte[] readResponse(HttpConnection connection) throws Exception 
{
	InputStream is = null;
	ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();   
		
	try
	{				
		if (cancelled)
			return null;
		
		is = connection.openInputStream();
		byte input;
		while ((input = (byte) is.read()) != -1) 
		{ 
			if (cancelled)			
				return null;			
									
			responseBuffer.write(input);
		}
	}
	catch(IOException iex)
	{
		fail((byte) -103);
	}
	finally
	{
		try 
		{			
            if (is != null)
            {
                is.close();		
            }
            
            if (connection != null)
            {
            	connection.close();
            }

            System.gc();
		} 
		catch (IOException e) { }
	}

	return responseBuffer.toByteArray();
}

}
