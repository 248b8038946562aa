/*
 * Converts between Java values and JSON text with static methods. encode dispatches on the runtime
 * type and recurses through Map and List values. decode copies the text into a StringBuffer that
 * every decode helper consumes from the front, so each helper starts at its own opening character
 * and leaves the buffer just past what it read. decodeObject and decodeArray call
 * decodeFromStringBuffer again for each nested value, and no state is kept between calls.
 */
package com.miritia.lobbywebsocketserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonEncoder
{
	/**
	 * Only Map, List, String, Byte, Integer, Float, Boolean and null are handled; any other type,
	 * such as Long or Double, throws a bare Exception, and because nested values come back through
	 * here, one such value anywhere fails the whole call.
	 */
	public static String encode(Object theObject) throws Exception
	{
		if (theObject instanceof Map) return encodeHashtable((Map)theObject);
		
		if (theObject instanceof List) return encodeArray((List)theObject);
		
		if (theObject instanceof String) return encodeString((String) theObject); 
		if (theObject instanceof Byte) return encodeByte((Byte) theObject); 
		if (theObject instanceof Integer) return encodeInteger((Integer) theObject); 
		if (theObject instanceof Float) return encodeFloat((Float) theObject); 
		
		if (theObject instanceof Boolean) return encodeBoolean((Boolean) theObject); 
		
		if (theObject == null) return encodeNull();
		
		throw new Exception();
	}
	
	/**
	 * Empty or all-whitespace input decodes to null. Only whitespace may follow the value, so "[1]
	 * x" throws, as does text whose first character starts no value, since decodeFromStringBuffer
	 * leaves that character unread.
	 */
	public static Object decode(String jsonString) throws Exception
	{
		StringBuffer jsonStringBuffer = new StringBuffer(jsonString);
		
		Object result = decodeFromStringBuffer(jsonStringBuffer);
		
		skipSpaces(jsonStringBuffer);
		
		if (jsonStringBuffer.length() > 0) throw new Exception();
		
		return result;
	}

	/**
	 * Entries follow the map's own iteration order. Each key is cast to String as it is read, so a
	 * non-String key fails with ClassCastException.
	 */
	private static String encodeHashtable(Map<String, Object> hashtable) throws Exception
	{
		StringBuffer result = new StringBuffer();
		result.append("{");
		Set<String> keys = hashtable.keySet();
		
		for (String key: keys) 
		{
			// Length 1 means only the opening brace is written, so a comma precedes every entry
			// but the first.
			if (result.length() != 1) result.append(",");
			result.append(encodeString(key));
			result.append(":");
			result.append(encode(hashtable.get(key)));
		}
		result.append("}");
		return result.toString();
	}

	private static String encodeArray(List<Object> array) throws Exception
	{
		StringBuffer result = new StringBuffer();
		result.append("[");
		for (int i = 0; i < array.size(); i++) 
		{
			if (i != 0) result.append(",");
			result.append(encode(array.get(i)));
		}
		result.append("]");
		return result.toString();
	}

	private static String encodeString(String string)
	{
		StringBuffer result = new StringBuffer();
		result.append("\"");
		for (int i = 0; i < string.length(); i++) 
		{
			char theChar = string.charAt(i);
			switch(theChar)
			{
			case '"':
				result.append("\\\"");
				break;
			case '\\':
				result.append("\\\\");
				break;
			case '\b':
				result.append("\\b");
				break;
			case '\f':
				result.append("\\f");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\t':
				result.append("\\t");
				break;
			default:
				if ((theChar < ' ') || (theChar == 127)) 
				{
					result.append("\\u");
					String hex = Integer.toHexString(theChar);
					for (int j=hex.length(); j<4; j++) result.append('0');
					result.append(hex);
				}
				else
				{
					result.append(theChar);
				}
				break;
			}
		}
		result.append("\"");
		return result.toString();
	}

	private static String encodeByte(byte value)
	{
		return ""+value;
	}

	private static String encodeInteger(int value)
	{
		return ""+value;
	}

	private static String encodeFloat(float value)
	{
		return ""+value;
	}

	private static String encodeBoolean(boolean value)
	{
		return value ? "true" : "false";
	}

	private static String encodeNull()
	{
		return "null";
	}

	private static Object decodeFromStringBuffer(StringBuffer jsonString) throws Exception
	{
		int i;
		char firstChar = 0;
		
		// Only space, tab, CR and LF are skipped here, a narrower set than Character.isWhitespace
		// in skipSpaces; if nothing else remains the result is null and the buffer is not changed.
		for (i=0; i<jsonString.length(); i++) 
		{
			firstChar = jsonString.charAt(i);
			if (firstChar != ' ' && firstChar != '\t' && firstChar != '\r' && firstChar != '\n') break;
		}
		
		if (i >= jsonString.length()) return null;
		jsonString.delete(0, i);
		
		// The first character stays in the buffer; each helper checks and removes its own opening
		// character.
		switch (firstChar)
		{
		case '{':
			return decodeObject(jsonString);

		case '[':
			return decodeArray(jsonString);

		case '"':
			return decodeString(jsonString);

		case 't':
			return decodeTrue(jsonString);

		case 'f':
			return decodeFalse(jsonString);

		case 'n':
			return decodeNull(jsonString);

		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case '-':
			return decodeNumber(jsonString);
		
		// A character that starts no value yields null and consumes nothing, leaving it for the
		// caller's next check.
		default:
			return null;
		}
	}

	private static Map<String, Object> decodeObject(StringBuffer jsonString) throws Exception
	{
		Map<String, Object> result = new HashMap<String, Object>();

		char theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);
		
		if (theChar != '{') throw new Exception();
		
		while (jsonString.length() > 0)
		{
			skipSpaces(jsonString);
			theChar = jsonString.charAt(0);
			if (theChar == '}')
			{
				jsonString.deleteCharAt(0);
				return result;
			}
			
			String key;
			
			// Keys need not be quoted: an unquoted key runs to the first whitespace or ':', so
			// {a:1} gives key "a", while a ':' at once makes i 0 and throws.
			theChar = jsonString.charAt(0);
			if (theChar != '"')
			{
				int i;
				for (i=0; i<jsonString.length(); i++)
				{
					theChar = jsonString.charAt(i);
					if (Character.isWhitespace(theChar) || theChar == ':') break;
				}
				if (i == 0) throw new Exception();
				key = jsonString.substring(0, i);
				jsonString.delete(0, i);
			}
			else
			{
				key = decodeString(jsonString);
			}
					
			skipSpaces(jsonString);
			theChar = jsonString.charAt(0);
			if (theChar != ':') throw new Exception();
			jsonString.deleteCharAt(0);
			
			skipSpaces(jsonString);
			// A repeated key keeps the last value, since put replaces the earlier one.
			result.put(key, decodeFromStringBuffer(jsonString));
			
			skipSpaces(jsonString);
			theChar = jsonString.charAt(0);
			if (theChar == ',')
			{
				jsonString.deleteCharAt(0);
				continue;
			}
			// The '}' is left for the next pass, which removes it and returns; a ',' directly
			// followed by '}' takes the same path.
			if (theChar == '}') continue;
			throw new Exception();
		}
		
		// Reached when the buffer is empty before '}'; if only whitespace remains, charAt(0) after
		// skipSpaces throws StringIndexOutOfBoundsException instead.
		throw new Exception();
	}

	private static List<Object> decodeArray(StringBuffer jsonString) throws Exception
	{
		List<Object> result = new ArrayList<Object>();

		char theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);
		
		if (theChar != '[') throw new Exception();
		
		while (jsonString.length() > 0)
		{
			skipSpaces(jsonString);
			theChar = jsonString.charAt(0);
			if (theChar == ']')
			{
				jsonString.deleteCharAt(0);
				return result;
			}
			result.add(decodeFromStringBuffer(jsonString));
			skipSpaces(jsonString);
			theChar = jsonString.charAt(0);
			if (theChar == ',')
			{
				jsonString.deleteCharAt(0);
				continue;
			}
			if (theChar == ']') continue;
			throw new Exception();
		}
		
		throw new Exception();
	}
	
	private static String decodeString(StringBuffer jsonString) throws Exception
	{
		StringBuffer stringBuffer = new StringBuffer(); 

		char theChar = jsonString.charAt(0);
		jsonString.deleteCharAt(0);
		
		if (theChar != '"') throw new Exception();
		
		while (true)
		{
			// Input ending before the closing quote throws; raw control characters between the
			// quotes are kept as they are.
			if (jsonString.length() <= 0) throw new Exception();
			theChar = jsonString.charAt(0);
			jsonString.deleteCharAt(0);
			
			switch(theChar)
			{
			case '"':
				return stringBuffer.toString();

			case '\\':
				{
					if (jsonString.length() == 0) throw new Exception();
					theChar = jsonString.charAt(0);
					jsonString.deleteCharAt(0);
					
					switch(theChar)
					{
					case '"':
						stringBuffer.append('"');
						break;
					case '\\':
						stringBuffer.append('\\');
						break;
					case '/':
						stringBuffer.append('/');
						break;
					case 'b':
						stringBuffer.append('\b');
						break;
					case 'f':
						stringBuffer.append('\f');
						break;
					case 'n':
						stringBuffer.append('\n');
						break;
					case 'r':
						stringBuffer.append('\r');
						break;
					case 't':
						stringBuffer.append('\t');
						break;
					case 'u':
						{
							if (jsonString.length() < 4) throw new Exception();
							String hex = jsonString.substring(0, 4);
							jsonString.delete(0, 4);
							stringBuffer.append((char)Integer.valueOf(hex, 16).shortValue());
							break;
						}
					default:
						throw new Exception();
					}
				}
				break;
			
			default:
				stringBuffer.append(theChar);
				break;
			}
		}
	}

	private static boolean decodeTrue(StringBuffer jsonString) throws Exception
	{
		if (jsonString.length() < 4 || !"true".equals(jsonString.substring(0, 4))) throw new Exception();
		jsonString.delete(0, 4);
		return true;
	}

	private static Boolean decodeFalse(StringBuffer jsonString) throws Exception
	{
		if (jsonString.length() < 5 || !"false".equals(jsonString.substring(0, 5))) throw new Exception();
		jsonString.delete(0, 5);
		return false;
	}

	private static Object decodeNull(StringBuffer jsonString) throws Exception
	{
		if (jsonString.length() < 4 || !"null".equals(jsonString.substring(0, 4))) throw new Exception();
		jsonString.delete(0, 4);
		return null;
	}

	private static Object decodeNumber(StringBuffer jsonString) throws Exception
	{
		// find() may match further along, so the match must start at 0. After a leading 0 the
		// match stops, so "012" leaves "12" for the caller to reject.
		Pattern pattern = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
		Matcher matcher = pattern.matcher(jsonString);
		if (!matcher.find() || matcher.start() != 0) throw new Exception();
		int end = matcher.end();
		String numberString = jsonString.substring(0, end);
		jsonString.delete(0, end);
		// A '.' selects Float, so "-12.5e3" gives -12500.0; otherwise Integer parses it and throws
		// NumberFormatException beyond int range.
		if (numberString.indexOf('.') != -1) return new Float(numberString);
		return new Integer(numberString);
	}
	
	/**
	 * Whitespace here is whatever Character.isWhitespace accepts; an empty buffer is left as it
	 * is.
	 */
	private static void skipSpaces(StringBuffer jsonString)
	{
		while (jsonString.length() > 0)
		{
			char theChar = jsonString.charAt(0); 
			if (!Character.isWhitespace(theChar)) return;
			jsonString.deleteCharAt(0);
		}
	}
}
