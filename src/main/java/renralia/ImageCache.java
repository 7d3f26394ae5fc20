/*
 * Caches decoded icon images in memory and keeps their bytes in an icons record store, where
 * record 1 holds a JSON index from icon name to record id. load reads that index; getIcon checks
 * memory first, then the index, decoding and caching the image on a hit; putIcon decodes and
 * caches the image, appends its data as a new record and rewrites the index.
 */
package renralia;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
	private JsonObject iconIndex;
	private Hashtable images;
	
	public ImageCache()
	{
		iconIndex = new JsonObject();
		images = new Hashtable();
	}
	
	public final void load()
	{
		try
		{
        	RecordStoreWrapper rs = new RecordStoreWrapper("icons");
        	
        	// A nonzero open result keeps the empty index, and every failure is swallowed, so a
        	// missing store just means no icons.
        	if(rs.open(4) == 0)
			{
        		iconIndex = new JsonObject(rs.getString(1));
			}

        	rs.close();
		}
		catch (Exception e)
		{
		}
	}
	
	private static byte[] loadIconData(int id)
	{
		byte[] data = null;
		
		try
		{
        	RecordStoreWrapper rs = new RecordStoreWrapper("icons");
			if(rs.open(4) == 0) data = rs.getRecord(id);
        	rs.close();
		}
		catch (Exception e)
		{
		}

		return data;
	}

	public final Image getIcon(String icon)
	{
		if(icon == null || icon.length() == 0) 
			return null;
		
		Image img = (Image)images.get(icon);
		
		if(img == null)
		{
			Integer id = (Integer)iconIndex.get(icon);
			
			if(id != null)
			{
				try
				{
					byte[] data = loadIconData(id.intValue());
					img = Image.createImage(data, 0, data.length);
					images.put(icon, img);
				}
				catch (Exception e)
				{
					// A missing record or undecodable data yields null and nothing is cached, so
					// the next call tries again.
					img = null;
				}
			}
		}
		
		return img;
	}

	public final void putIcon(String icon, byte[] data)
	{
		try
		{
			Image img = Image.createImage(data, 0, data.length);
			images.put(icon, img);
			
        	RecordStoreWrapper rs = new RecordStoreWrapper("icons");
			
			if(rs.open(5) == 0)
			{
				rs.addString("");
				int id = rs.addRecord(data);
				
				iconIndex.put(icon, id);
				rs.setString(1, iconIndex.toString());
			}
			
			rs.close();
		}
		catch (Exception e)
		{
		}
	}
}
