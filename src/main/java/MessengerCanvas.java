/*
 * Runs a messenger client's server exchanges on a background thread while showing a progress
 * screen. startAction records an action code and its arguments and starts one worker thread. The
 * worker's run method calls one request method, such as login or sendMessage, and then picks the
 * next screen. Each request method posts or gets form data through sendRequest and splits the
 * trimmed reply into lines; when the reply starts with OK, it merges the contact and message lines
 * into the shared contacts table. After login a timer polls the server once no request has gone
 * out for a minute, and readState and writeState persist the server URL, password and WAP flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessengerCanvas extends Canvas implements Runnable
{
	/**
	 * Running totals of body bytes sent and received, shared by every instance; sendRequest adds
	 * to them and nothing in this class resets them.
	 */
	public static int bytesReceived=0;
	public static int bytesSent=0;

	public String serverUrl   =  "http://messenger.example";
	public String sessionId   =  "";
	public String info        =  "";

	/**
	 * Presence code: login sets 1, and logout or a failed monitor poll sets 0; monitor sends it to
	 * the server only when asked to.
	 */
	public int status       =  0;
	/**
	 * Maps a contact id to its Article. Entries are created on first sight by loadContacts,
	 * updateContact or addMessage, and are removed only after a successful remove action.
	 */
	public Hashtable contacts      =  new Hashtable();
	public boolean loggedIn     =  false;

	/**
	 * The user's own account: its name is the login, and its detail fields feed changeDetails.
	 */
	public Article contact        =  new Article("",0);
	public String password       =  "";
	/**
	 * Action code from 0 to 8, set by startAction and read by both paint and run; the codes match
	 * the labels in paint.
	 */
	public byte action;
	public String argument;
	public String argument2;
	public String lastError = "";
	public String title = null;
	public String message = null;
	public boolean wapMode;

	private Timer timer = null;
	/**
	 * Set at the start of every request; the poll timer compares against it, so a poll fires only
	 * after 60 s without any request.
	 */
	public long lastRequestTime;
	public HttpConnection connection = null;

	public MessengerCanvas(boolean wapMode,boolean alt)
	{
		this.wapMode = wapMode;
	}

	public final void startAction(byte act,String arg1,String arg2)
	{
		// Only one request runs at a time: a call made while a worker is alive is dropped, not
		// queued.
		if (worker!=null) return;
		action   = act;
		argument = arg1;
		argument2= arg2;
		info = "";
		worker = new Thread(this);
		// the request starts once the progress screen is up, so that its answer is shown after it
		if (act!=7) { j2midlet.instance.display.setCurrent(this); j2midlet.instance.display.callSerially(new Runnable() { public void run() { worker.start(); } });}
		else
		{
			// Action 7 is the background poll. It never takes over the display and is skipped
			// unless logged in, so timer ticks do nothing once a failed poll has marked the
			// session closed.
			if (!this.loggedIn) { worker = null; return; }
			worker.start();
		}
	}

	public final void paint(Graphics gr)
	{
		Font fnt = gr.getFont();
		int h = fnt.getHeight();
		// Draws the label for the running action; a code outside 0 to 8 draws no label, only info.
		switch (this.action)
		{
			case 0/*AddContact*/: gr.drawString("Добавление в",0,2,Graphics.TOP | Graphics.LEFT); gr.drawString("контакты...",0,4+h,Graphics.TOP | Graphics.LEFT); break;
			case 1/*ChangeDetails*/: gr.drawString("Изменение",0,2,Graphics.TOP | Graphics.LEFT); gr.drawString("данных о",0,4+h,Graphics.TOP | Graphics.LEFT); gr.drawString("себе...",0,6+h*2,Graphics.TOP | Graphics.LEFT); break;
			case 2/*DoLogin*/: gr.drawString("Подключение...",0,2,Graphics.TOP | Graphics.LEFT); break;
			case 3/*DoLogout*/: gr.drawString("Отключение...",0,2,Graphics.TOP | Graphics.LEFT); break;
			case 4/*DoRegister*/: gr.drawString("Регистрация...",0,2,Graphics.TOP | Graphics.LEFT); break;
			case 5/*RemoveContact*/: gr.drawString("Удаление из",0,2,Graphics.TOP | Graphics.LEFT); gr.drawString("контактов...",0,4+h,Graphics.TOP | Graphics.LEFT); break;
			case 6/*SendMessage*/: gr.drawString("Отправка",0,2,Graphics.TOP | Graphics.LEFT); gr.drawString("сообщения...",0,4+h,Graphics.TOP | Graphics.LEFT); break;
			case 7/*Monitor*/: gr.drawString("Монитор...",0,2,Graphics.TOP | Graphics.LEFT); break;
			case 8/*GetDetails*/: gr.drawString("Получение",0,2,Graphics.TOP | Graphics.LEFT); gr.drawString("деталей...",0,4+h,Graphics.TOP | Graphics.LEFT); break;
		}
		// info sits below the tallest label, which takes three rows of height h plus gaps.
		gr.drawString(info,0,8+h*3,Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sends args as a POST body or as a GET query and returns the trimmed reply text. It returns
	 * null with lastError set when the HTTP status is not 200 or an IOException occurs.
	 */
	private String sendRequest(String url,String args,boolean post)
	{
		this.lastRequestTime = System.currentTimeMillis();
		DataInputStream dis = null;
		DataOutputStream dos = null;
		String result = null;
		try
		{
			if (post)
			{
				this.connection = (HttpConnection )Connector.open(url);
				this.connection.setRequestMethod("POST");
				// Cyrillic letters become chars 0xC0-0xFF before getBytes, to line up with the
				// windows-1251 charset declared below.
				args = convertCharset(args,false);
				byte[] data = args.getBytes();
				this.connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=windows-1251");
				// WAP mode asks for WML, and the reply is later trimmed to the first <p> element.
				if (this.wapMode) this.connection.setRequestProperty("Accept","text/vnd.wap.wml"); else this.connection.setRequestProperty("Accept","text/plain");
				this.connection.setRequestProperty("Connection","keep-alive");

				dos = this.connection.openDataOutputStream();
				dos.write(data);
				dos.close();
				bytesSent += data.length;
				dis = this.connection.openDataInputStream();
				int responseCode = this.connection.getResponseCode();
				if (responseCode == 200)
				{
					int len = (int)this.connection.getLength();
					int total = 0;
					int r;
					byte buffer[] = new byte[1024];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (len != -1)
					{
						// Reads at most the bytes still owed: for a length of 2500 the reads ask
						// for 1024, 1024 and then 452, and they stop early if the stream ends.
						while (total < len)
						{
							if ( (r = dis.read(buffer,0,Math.min(buffer.length,len-total))) == -1) break;
							baos.write(buffer,0,r);
							total += r;
						}
					}
					else
					{
						// length unknown: read until the end of the stream
						while ( (r = dis.read(buffer,0,buffer.length)) != -1) baos.write(buffer,0,r);
					}
					byte[] datos = baos.toByteArray();
					bytesReceived += datos.length;
					// Decoded back, so chars 0xC0-0xFF become Cyrillic letters again.
					result = convertCharset(new String(datos),true);
					baos.close();
				}
				else { this.lastError = "HTTP вернул "+this.connection.getResponseMessage(); result = null; }
			}
			else
			{
				// GET arguments go in the query string; urlEncode escapes only Cyrillic letters,
				// and every other character passes through unchanged.
				this.connection = (HttpConnection )Connector.open(url+"?"+urlEncode(args),Connector.READ,true);
				this.connection.setRequestMethod("GET");
				if (this.wapMode) this.connection.setRequestProperty("Accept","text/vnd.wap.wml"); else this.connection.setRequestProperty("Accept","text/plain");
				int responseCode = this.connection.getResponseCode();
				if (responseCode == 200)
				{
					dis = this.connection.openDataInputStream();
					int contentLength = (int)this.connection.getLength();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					int r;
					while ((contentLength == -1 || data.size() < contentLength) && (r = dis.read()) != -1) data.write(r);
					result = convertCharset(new String(data.toByteArray()),true);
				}
				else { this.lastError = "HTTP вернул "+this.connection.getResponseMessage(); result = null; }
			}
			// The reply is trimmed in steps. It skips to '<p>' in WAP mode or to 'Content-Length'
			// otherwise, then to the first 'OK' or, failing that, 'ERROR', and in WAP mode it is
			// cut at '</p>'. For example, '<html><p>OK\nabc</p>' becomes 'OK\nabc', and callers
			// read its first line as the status.
			if (result != null)
			{
				int index = -1;
				if (this.wapMode)
				{
					index = result.indexOf("<p>");
				}
				else
				{
					index = result.indexOf("Content-Length");
				}
				if (index != -1) result = new String(result.substring(index));
				index = result.indexOf("OK");
				if (index == -1) index = result.indexOf("ERROR");
				if (index != -1) result = new String(result.substring(index));
				if (this.wapMode) { index = result.indexOf("</p>"); if (index != -1) result = new String(result.substring(0,index));}
			}
		}
		catch (IOException ex) { this.lastError = ex.getMessage()+" "+ex.toString()+" "; result = null; }
		finally
		{
			// Closing happens on every path; the connection field keeps the closed connection
			// until the next request replaces it.
			try
			{
				if (dis != null) dis.close();
				if (dos != null) dos.close();
				if (this.connection != null) this.connection.close();
			} catch (IOException ex2) {}
		}
		return result;
	}

	/**
	 * Fills a contact's details from a comma-separated line of description, first name, last name,
	 * email and phone; an unknown id is first added with status 4.
	 */
	public final boolean updateContact(String id,String details)
	{
		Article ct = null;
		if (!this.contacts.containsKey(id)) { ct = new Article(id,4); this.contacts.put(id,ct); }
		else
		{ ct = (Article)this.contacts.get(id); }
		Tokenizer tk = new Tokenizer(details,",");
		ct.description = tk.next();
		ct.firstName   = tk.next();
		ct.lastName    = tk.next();
		ct.email       = tk.next();
		ct.phone       = tk.next();
		return true;
	}

	/**
	 * Parses 'id,status' entries separated by '|', stopping at the first empty entry. Known ids
	 * keep their Article and only get the new status. A non-numeric status throws
	 * NumberFormatException out to the caller.
	 */
	public final boolean loadContacts(String data)
	{
		Tokenizer tk = new Tokenizer(data,"|");
		String ctc = tk.next();
		for (;ctc.length()>0;ctc = tk.next())
		{
			Tokenizer tk2 = new Tokenizer(ctc,",");
			String id = tk2.next();
			int status = Integer.parseInt(tk2.next());
			if (!this.contacts.containsKey(id)) this.contacts.put(id,new Article(id,status));
			else
			{ Article ct = (Article)this.contacts.get(id); ct.status = status;}
		}
		return true;
	}

	public final void addMessage(String id,String time,String text,boolean read,boolean outgoing)
	{
		Article ct = null;
		if (!this.contacts.containsKey(id)) { ct = new Article(id,4); this.contacts.put(id,ct); }
		else
		{ ct = (Article)this.contacts.get(id); }
		// Messages are appended in arrival order to the contact's list; an unknown sender is added
		// with status 4, as in updateContact.
		ct.messages.addElement(new Message(time,text,read,outgoing));
	}

	/**
	 * Each '|' entry is 'time,id,text'. Time is taken first, and the other two next() calls run
	 * left to right, giving id then text. Every server message is stored as unread and incoming.
	 */
	public final boolean loadMessages(String data)
	{
		boolean changed = false;
		Tokenizer tk = new Tokenizer(data,"|");
		String msg = tk.next();
		for (;msg.length()>0;msg = tk.next())
		{
			Tokenizer tk2 = new Tokenizer(msg,",");
			String time = tk2.next();
			addMessage(tk2.next(),time,tk2.next(),false,false);
			changed = true;
		}
		j2midlet.instance.smartUpdate();
		// Settings are saved only when at least one message arrived, while the screen refresh
		// happens on every call.
		if (changed) j2midlet.instance.SaveSettings();
		return true;
	}

	/**
	 * Posts the login and password; on a non-OK reply, its second line becomes the message shown
	 * to the user.
	 */
	private boolean register()
	{
		this.title = "Регистрация";
		String req = this.serverUrl + "/j2reg.aspx";
		String par = "login=" + encodeFormValue(this.contact.name) + "&pwd=" + encodeFormValue(this.password);
		String res = sendRequest(req,par,true);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{ this.message = "Пользователь " + this.contact.name + " зарегистрирован"; return true;}
		this.message = tk.next(); return false;
	}

	private boolean login()
	{
		this.title = "Подключение";
		String req = this.serverUrl + "/j2login.aspx";
		String par = "login=" + encodeFormValue(this.contact.name) + "&pwd=" + encodeFormValue(this.password);
		String res = sendRequest(req,par,true);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		// A successful reply carries, line by line, OK, the session id, the contact list and the
		// pending messages, in that fixed order.
		if (tk.next().startsWith("OK"))
		{
			this.sessionId = tk.next();
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.loggedIn = true;
			this.status = 1;
			// Every 5 s the task starts a poll if no request went out in the last 60 s and the
			// text box is not on screen; passing null as the argument makes the poll omit status.
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public final void run() { if ((System.currentTimeMillis() - lastRequestTime) > 60000) { if ((j2midlet.instance.textBox != null) && j2midlet.instance.textBox.isShown()) return; startAction((byte)7,null,null);}  }
			}, 0, 5000);
			this.message = "Подключение успешно выполнено";
			return true;
		}
		this.message = tk.next(); return false;
	}

	private boolean logout()
	{
		this.title = "Отключение";
		// The client counts as logged out before the request is sent, so even a failed logout
		// stops polling through the loggedIn check; the timer itself is cancelled only on OK.
		this.loggedIn = false;
		this.status = 0;
		String req = this.serverUrl + "/j2logoff.aspx";
		String par = "sid=" + this.sessionId;
		String res = sendRequest(req,par,false);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			loadContacts(tk.next());
			loadMessages(tk.next());
			if (this.timer != null) this.timer.cancel();
			this.timer = null;
			this.status = 0;
			// Every known contact is shown offline after logging out.
			for (Enumeration enm = this.contacts.keys(); enm.hasMoreElements();)
			{ Article ct = (Article)this.contacts.get(enm.nextElement()); ct.status = 0; }
			this.message = "Отключение успешно выполнено";
			return true;
		}
		this.message = tk.next(); return false;
	}

	private boolean addContact(String id)
	{
		this.title = "Добавление";
		String req = this.serverUrl + "/j2add.aspx";
		String par = "sid=" + this.sessionId + "&login=" + encodeFormValue(id);
		String res = sendRequest(req,par,true);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			// The contact enters the table only through the server's merged contact list.
			loadContacts(tk.next());
			loadMessages(tk.next()); 
			this.message = id+" успешно добавлен";
			return true;
		}
		this.message = tk.next(); return false;
	}

	private boolean removeContact(String id)
	{
		this.title = "Удаление";
		String req = this.serverUrl + "/j2remove.aspx";
		String par = "sid=" + this.sessionId + "&login=" + encodeFormValue(id);
		String res = sendRequest(req,par,true);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.message = id+" успешно удален"; 
			return true;
		}
		this.message = tk.next(); return false;
	}

	private boolean changeDetails()
	{
		this.title = "Изменение";
		String req = this.serverUrl + "/j2change.aspx";
		String par = "sid=" + this.sessionId;
		// All five profile fields from contact are form-escaped and sent, so the server gets the
		// whole profile on every change.
		par = par + "&title=" + encodeFormValue(this.contact.description);
		par = par + "&name=" + encodeFormValue(this.contact.firstName);
		par = par + "&name2=" + encodeFormValue(this.contact.lastName);
		par = par + "&email=" + encodeFormValue(this.contact.email);
		par = par + "&telephone=" + encodeFormValue(this.contact.phone);
		String res = sendRequest(req,par,true);
		if (res == null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.message = "Детали пользователя изменены"; 
			return true;
		}
		this.message = tk.next(); return false;
	}

	// escapes the characters that a form body reserves: space, '%', '&', '=' and '+'
	private String encodeFormValue(String source)
	{
		// Each reserved char becomes '%' plus its hex code, so 'a b&c' becomes 'a%20b%26c';
		// Cyrillic is left to convertCharset in sendRequest.
		String str = "";
		for (int i=0;i<source.length();i++)
		{
			char a = source.charAt(i);
			if (" %&=+".indexOf(a) == -1) str = str + a;
			else str = str + "%" + Integer.toHexString(a);
		}
		return str;
	}

	private boolean sendMessage(String id,String text)
	{
		this.title = "Сообщение";
		String req = this.serverUrl + "/j2send.aspx";
		String par = "sid=" + this.sessionId + "&login=" + encodeFormValue(id);
		String txt = encodeFormValue(text);
		par = par + "&text=" + txt;
		String res = sendRequest(req,par,true);
		if (res==null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			// The outgoing message is stamped with local time as day.month-hour:MM:SS, padding
			// only minutes and seconds: 5 March at 09:07:03 gives '5.3-9:07:03'. It is stored as
			// read and outgoing before the server lists are merged.
			Calendar c = Calendar.getInstance();
			String dia = ""+c.get(Calendar.DAY_OF_MONTH);
			String mes = ""+(c.get(Calendar.MONTH)+1);
			String hor = ""+c.get(Calendar.HOUR_OF_DAY);
			String min = ""+c.get(Calendar.MINUTE);
			if (min.length() == 1) min = "0" + min;
			String sec = ""+c.get(Calendar.SECOND);
			if (sec.length() == 1) sec = "0" + sec;
			addMessage(id, dia+"."+mes+"-"+hor+":"+min+":"+sec, text, true, true);
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.message = "Монитор успешно работает"; 
			return true;
		}
		this.message = tk.next(); return false;
	}

	private boolean monitor(boolean sendStatus)
	{
		this.title = "Монитор";
		String req = this.serverUrl + "/j2step.aspx";
		String par = "sid=" + this.sessionId;
		// Status is sent only when the caller passed a non-null argument; the timer passes null.
		if (sendStatus) par = par + "&status=" + this.status;
		String res = sendRequest(req,par,false);
		if (res==null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		if (tk.next().startsWith("OK"))
		{
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.message = "Монитор работает";
			return true;
		}
		this.message = "Ошибка обновления\n"+tk.next(); return false;
	}

	private boolean findUser(String login)
	{
		this.title = "Контакт";
		String req = this.serverUrl + "/j2user.aspx";
		String par = "sid=" + this.sessionId + "&login=" + encodeFormValue(login);
		String res = sendRequest(req,par,true);
		if (res==null)
		{
			if (this.lastError == null) this.message = "Сервер не найден";
			else this.message = "Сервер не найден\n"+this.lastError;
			return false;
		}
		Tokenizer tk = new Tokenizer(res,"\n");
		// This reply holds the user's detail line before the usual contact and message lines.
		if (tk.next().startsWith("OK"))
		{
			updateContact(login, tk.next());
			loadContacts(tk.next());
			loadMessages(tk.next());
			this.message = login+" найден"; 
			return true;
		}
		this.message = "Ошибка поиска\n"+tk.next(); return false;
	}

	public Thread worker = null;

	/**
	 * Runs on the worker thread: each case calls one request method and then picks the next
	 * screen, mostly falling back on failure to a message over the screen the action belongs to.
	 */
	public final void run()
	{
		switch (this.action)
		{
			case 0:

			if (addContact(this.argument))
			{ j2midlet.instance.showContacts(); }
			else
			{
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.contactsScreen);
			} break;

			case 1:
			if (changeDetails())
			{ j2midlet.instance.showMainMenu(); }
			else
			{
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.mainMenu);
			} break;

			case 2:
			if (login())
			{ j2midlet.instance.showContacts(); }
			else
			{
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.loginScreen);
			} break;

			case 3:
			if (logout())
			{ j2midlet.instance.showMainMenu(); }
			else
			{
				j2midlet.instance.mainMenu.populate(this);
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.mainMenu);
			} break;

			case 4:
			// Registration always ends on the login screen with the server's message, whether it
			// succeeded or not.
			register();
			j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.loginScreen);
			break;

			case 5:
			// The contact is dropped locally only after the server confirms, and after the lists
			// are merged, so the list is rebuilt without it.
			if (removeContact(this.argument)) { this.contacts.remove(this.argument); j2midlet.instance.contactsScreen.populate(this);  }
			j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.contactsScreen); break;

			case 6:
			if (sendMessage(this.argument,this.argument2))
			{ j2midlet.instance.showMessages(this.argument); }
			else
			{
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.messagesScreen);
			} break;

			case 7:
			if (monitor(this.argument!=null))
			{ j2midlet.instance.smartUpdate();}
			else
			{
				// A failed poll ends the session on the client side.
				this.status = 0; this.loggedIn = false;
				j2midlet.instance.contactsScreen.populate(this);
				j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.contactsScreen);
			} break;

			case 8/*GettingDetails*/:
				if (findUser(this.argument))
				{ j2midlet.instance.showUserDetails(this.argument); }
				else
				{
					j2midlet.instance.showMessage(this.title,this.message,j2midlet.instance.contactsScreen);
				} break;
		}
		// Clearing worker lets startAction accept a new request, and it comes last, so the screen
		// changes above happen first.
		synchronized (this) { this.worker = null; }
	}

	public final boolean readState(DataInputStream dis,int version)
	{
		// Only layouts 1 and 2 are read; version 1 lacks the WAP flag, so the constructor's value
		// stays.
		if ((version != 1) && (version != 2)) return false;
		try
		{
			this.serverUrl = dis.readUTF();
			this.password  = dis.readUTF();
			if (version > 1) this.wapMode = dis.readBoolean();
		}
		catch (IOException ioe) { return false; }
		return true;
	}

	/**
	 * Writes the serverUrl, password and wapMode fields in the version 2 layout that readState
	 * expects.
	 */
	public final boolean writeState(DataOutputStream dos)
	{
		try
		{
			dos.writeUTF(this.serverUrl);
			dos.writeUTF(this.password);
			dos.writeBoolean(this.wapMode);
		}
		catch (IOException ioe) { return false; }
		return true;
	}

	// maps Cyrillic letters to and from their windows-1251 codes (0xC0-0xFF)
	private String convertCharset(String str,boolean fromWeb)
	{
		String dst = "";
		String lower = "абвгдежзийклмнопрстуфхцчшщъыьэюя";
		String upper = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
		for (int i=0;i<str.length();i++)
		{
			char a = str.charAt(i);
			if (fromWeb)
			{
				// From the web, chars 0xC0 to 0xFF index the 64-letter upper+lower string: 0xE0
				// minus 0xC0 is 32, which gives 'а'.
				if ((a >= '\u00c0') && (a <= '\u00ff'))
				{
					dst = dst + (upper+lower).charAt(a-'\u00c0');
				}
				else dst = dst + a;
			}
			else
			{
				// Toward the web, a letter's index is added to 0xC0, so 'Б' at index 1 becomes
				// 0xC1; letters outside the two strings, such as 'ё', pass unchanged.
				int b = (upper+lower).indexOf(a);
				if (b == -1) dst = dst + a;
				else dst = dst + (char)('\u00c0'+b);
			}
		}
		return dst;
	}

	private String urlEncode(String str)
	{
		String dst = ""; 
		String lower = "абвгдежзийклмнопрстуфхцчшщъыьэюя";
		String upper = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
		for (int i=0;i<str.length();i++)
		{
			char a = str.charAt(i);
			// Only Cyrillic letters are escaped, as '%' plus the lower-case hex of 0xC0 plus the
			// letter's index: 'А' gives '%c0' and 'я' gives '%ff'.
			int b = (upper+lower).indexOf(a);
			if (b == -1) dst = dst + a;
			else dst = dst + "%" + Integer.toHexString('\u00c0'+b);
		}
		return dst;
	}

}
