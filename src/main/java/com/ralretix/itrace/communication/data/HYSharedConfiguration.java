/*
 * Holds a named configuration section as a typed key/value map and converts it to and from a
 * NUL-separated byte format. To send, callers build a section from a command name, add properties
 * or mark a list or save request, then call PropertiesAsData. A reply goes through the byte-array
 * constructor, which reads an optional error header and then alternating NUL-terminated key and
 * value strings, decoding each value with SetProperty. Values carry a type prefix (i_, i64_, s_,
 * sl_, r_) that GetPropertyAsString writes and SetProperty reads.
 */
package com.ralretix.itrace.communication.data;

import com.ralretix.itrace.communication.Helper;
import com.ralretix.itrace.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HYSharedConfiguration 
{
	/**
	 * Created lazily on the first add; while it is null, the getters treat every key as absent.
	 */
	private Map<String, Object> mProperties;
	/**
	 * Section name, sent after __cfgname.
	 */
	private String mCommand;
	/**
	 * Null, __list or __save; set only by the Request methods.
	 */
	private String mRequest;
	/**
	 * Nonzero only when a reply header reported an error; otherwise it keeps its default of 0.
	 */
	private int mErrorCode;
	
	public HYSharedConfiguration(String command) 
	{
		mCommand = command;
		mRequest = null;
	}
	
	public HYSharedConfiguration(int streamId) 
	{
		this(streamId, null);
	}

	/**
	 * Stream ids are zero-padded to two digits, so 3 and motion give hsa_03_motion, and a null or
	 * empty subcommand gives hsa_03.
	 */
	public HYSharedConfiguration(int streamId, String subcommand) 
	{
		if (subcommand == null || subcommand.length() == 0)
		{
			mCommand = "hsa_" + String.format("%02d", streamId);
		} else 
		{
			mCommand = "hsa_" + String.format("%02d", streamId) + "_" + subcommand;
		}
		mRequest = null;
	}

	public boolean IsError() 
	{
		return mErrorCode != 0;
	}

	/**
	 * With hasreply, the first six bytes are a 4-byte error code and a 2-byte end offset that caps
	 * the parse; pairs are decoded only when the error code is zero.
	 */
	public HYSharedConfiguration(byte[] data, boolean hasreply) 
	{
		int ptr = 0;
		int len = data.length;
		
		if (hasreply)
		{
			int i = Helper.byteArrayToInt(data, ptr);
			ptr += 4;
			
			int s = Helper.byteArrayToShort(data, ptr);
			ptr += 2;
			
			len = Math.min(s, data.length);
			mErrorCode = i;
		}
		
		if (mErrorCode == 0)
		{
			int i = 0;
			String key = null;
			while (ptr < len)
			{
				// Scans to the next NUL byte or to len; i ends as the string's length.
				for (i = 0; ptr + i < len; i++) 
				{
					if (data[ptr + i] == 0)
					{
						break;
					}
				}
				
				// Decodes with the platform default charset.
				String s = new String(data, ptr, i);
				// Steps past the terminator; a final string with no NUL pushes ptr past len, which
				// ends the loop.
				ptr += i + 1;
				
				// Strings alternate key then value; a trailing key with no value is dropped.
				if (key == null)
				{
					key = s;
				} else 
				{
					if (mProperties == null)
					{
						mProperties = new HashMap<String, Object>();
					}
					
					// Values SetProperty cannot decode are skipped without adding a key.
					SetProperty(key, s);
					
					key = null;
				}
			}
		}
	}

	public void Dump() 
	{
		if (mProperties != null)
		{
			for (String s: mProperties.keySet())
			{
				Object o = mProperties.get(s);
				Logger.LOGD("HYSC", s + "->" + o.toString());
			}
		}
	}

	public void RequestParams() 
	{
		mRequest = "__list";
	}

	public void RequestSave() 
	{
		mRequest = "__save";	
	}

	/**
	 * Writes __cfgname and the command, then __req and the request if one is set, then every
	 * property as key NUL value NUL unless the request is __save or __list.
	 */
	public byte[] PropertiesAsData() throws UnsupportedEncodingException, IOException 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		baos.write("__cfgname".getBytes("US-ASCII"));
		baos.write(0);
		baos.write(mCommand.getBytes("US-ASCII"));
		baos.write(0);
		
		if (mRequest != null && mRequest.length() > 0)
		{
			baos.write("__req".getBytes("US-ASCII"));
			baos.write(0);
			baos.write(mRequest.getBytes("US-ASCII"));
			baos.write(0);
		}
		
		if (mRequest != null && (mRequest.equals("__save") || mRequest.equals("__list")))
		{
		} else
		{
			// With no request set, the map is read directly, so at least one property must have
			// been added; its order follows HashMap iteration, not insertion.
			for (String pr : mProperties.keySet())
			{
				String value = GetPropertyAsString(pr);
				
				baos.write(pr.getBytes("US-ASCII"));
				baos.write(0);
				baos.write(value.getBytes("US-ASCII"));
				baos.write(0);	
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Encodes one value with its type prefix: Integer 5 gives i_5, a Long gives i64_, a String
	 * gives s_; missing or other types give an empty string. The map must be non-null.
	 */
	public String GetPropertyAsString(String property) 
	{
		String value;

		Object o = mProperties.get(property);
		if (o == null)
		{
			value = "";
		}else
		{
			if (o.getClass().equals(String.class))
			{
				value = "s_" + o;
			} else if (o.getClass().equals(Integer.class))
			{
				value = "i_" + o;
			} else if (o.getClass().equals(Long.class))
			{
				value = "i64_" + o;
			} else if (o.getClass().equals(HYConstrainedRect.class))
			{
				HYConstrainedRect rect = (HYConstrainedRect) o;
				value = rect.AsProperty();
			} else if (o.getClass().equals(HYStringList.class))
			{
				HYStringList list = (HYStringList) o;
				value = list.AsProperty();
			} else
			{
				value = "";
			}
		}
		return value;
	}

	public void AddProperty(String property, Integer value) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, value);
	}

	public void AddProperty(String property, Long value) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, value);
	}

	public void AddProperty(String property, String value) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, value);
	}

	public void AddProperty(String property, HYStringList value) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, value);
	}

	/**
	 * A rectangle given without a constraint is stored as its own constraint.
	 */
	public void AddProperty(String property, Rectangle value) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, new HYConstrainedRect(value));
	}

	public void AddProperty(String property, Rectangle value,	Rectangle constraint) 
	{
		if (mProperties == null)
		{
			mProperties = new HashMap<String, Object>();
		}		
		mProperties.put(property, new HYConstrainedRect(value, constraint));
	}

	public boolean hasProperty(String property) 
	{
		return mProperties == null ? false : mProperties.containsKey(property);
	}

	/**
	 * Each typed getter returns null, or false for booleans, when the key is missing or holds
	 * another type; no conversion is tried.
	 */
	public String getStringProperty(String property)
	{
		String value = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(String.class))
				{
					value = (String)o;
				}			
			}
		}
		return value;
	}

	public HYStringList getStringListProperty(String property) 
	{
		HYStringList list = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(HYStringList.class))
				{
					list = (HYStringList)o;
				}			
			}
		}
		return list;
	}

	public boolean getBoolProperty(String property) 
	{
		boolean value = false;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				// Booleans are stored as Integers, and any nonzero value counts as true.
				if (o.getClass().equals(Integer.class))
				{
					Integer i = (Integer)o;
					value = (i != 0);
				}			
			}
		}
		return value;
	}

	public Integer getIntProperty(String property) 
	{
		Integer value = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(Integer.class))
				{
					value = (Integer)o;
				}			
			}
		}
		return value;
	}

	public Long getLongProperty(String property) 
	{
		Long value = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(Long.class))
				{
					value = (Long)o;
				}			
			}
		}
		return value;
	}
	
	/**
	 * Returns only the rectangle part of a constrained rectangle.
	 */
	public Rectangle getRectProperty(String property) 
	{
		Rectangle value = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(HYConstrainedRect.class))
				{
					value = ((HYConstrainedRect)o).getRect();
				}			
			}
		}
		return value;
	}
	
	public HYConstrainedRect getConstrainedRectProperty(String property) 
	{
		HYConstrainedRect value = null;
		if (mProperties != null)
		{
			Object o = mProperties.get(property);
			if (o != null)
			{
				if (o.getClass().equals(HYConstrainedRect.class))
				{
					value = (HYConstrainedRect)o;
				}			
			}
		}
		return value;
	}

	/**
	 * Splits the text on underscores, takes the first token as the type and picks a decoder. Text
	 * with fewer than three tokens, such as i_5, is ignored, and the result is always false.
	 * Number parse errors propagate.
	 */
	public boolean SetProperty(String property, String FromText) 
	{
		String[] sl = FromText.split("_");
		List<String> l = new ArrayList<String>();
		for (String s: sl)
		{
			l.add(s);
		}
		
		if (l.size() > 2)
		{
			String t = l.get(0);
			l.remove(0);
			if (t.equals("i"))
			{
				// For i and i64, three remaining tokens lose the last two, and then only a single
				// token is parsed, so i_5_0_10 gives 5.
				if (l.size() == 3)
				{
					l.remove(l.size() - 1);
					l.remove(l.size() - 1);
				} 
				if (l.size() == 1)
				{
					Integer i = Integer.parseInt(l.get(0));
					AddProperty(property, i);
				}
			} else if (t.equals("i64"))
			{
				if (l.size() == 3)
				{
					l.remove(l.size() - 1);
					l.remove(l.size() - 1);
				} 
				if (l.size() == 1)
				{
					Long i = Long.parseLong(l.get(0));
					AddProperty(property, i);
				}
			}else if (t.equals("s"))
			{
				// Three or more tokens lose the last two and the rest are rejoined with
				// underscores, so s_a_b_x_y gives a_b and s_a_x_y gives a.
				if (l.size() >= 3)
				{
					l.remove(l.size() - 1);
					l.remove(l.size() - 1);
				}
				if (l.size() > 1)
				{
					String s = new String();
					for (int i = 0; i < l.size(); i++ )
					{
						if (s.length() > 0)
						{
							s += "_";
						}
						s+= l.get(i);
					}
					AddProperty(property, s);
				} else 
				if (l.size() == 1)
				{
					String s = l.get(0);
					AddProperty(property, s);
				}
			} else if (t.equals("sl"))
			{
				// The first token is the current value and any further tokens become the allowed
				// list, so sl_on_on_off gives value on with allowed on and off.
				if (l.size() == 1)
				{
					HYStringList list = new HYStringList(l.get(0));
					AddProperty(property, list);
				} else
				{
					String s = l.get(0);
					l.remove(0);
					
					HYStringList list = new HYStringList(s, l);
					AddProperty(property, list);	
				}
			} else if (t.equals("r"))
			{
				int i = 0;
				
				// Nine tokens after the type give rectangle plus constraint from the first eight
				// floats; five tokens give a bare rectangle from the first four; any other count
				// is ignored.
				if (l.size() == 9)
				{
					Rectangle r = new Rectangle(Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)));
					Rectangle c = new Rectangle(Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)), Float.parseFloat(l.get(i ++)));
					AddProperty(property, r, c);
				} else
				if (l.size() == 5)
				{
					int i1 = 0;
					Rectangle r = new Rectangle(Float.parseFloat(l.get(i1 ++)), Float.parseFloat(l.get(i1 ++)), Float.parseFloat(l.get(i1 ++)), Float.parseFloat(l.get(i1 ++)));
					AddProperty(property, r);
				}
			}
		}
		return false;
	}
}
