/*
 * Stamp parameters for "DAVINCI" on database 0 that offer no imagery: the points query, image file
 * and image size all return null, and max resolution returns 0. Only getBrowseURLs builds a
 * result, a single-element array.
 */
package edu.asu.msff.params;

public class DavinciStampParams extends GenericStampParams implements StampParams
{
	
	@Override
	protected void init()
	{
		database=0;
		instrumentName="DAVINCI";	
	}
	
	public StampParams newInstance(boolean internal)
	{
		// The internal flag is ignored.
		return new DavinciStampParams();
	}

	public String getPointsQuery(String filename, String imageType)
	{
		return null;
	}
	
	@Override
	public String getImageFile(String filename, String imageType,double zoom, String startx, String starty, String width, String height, boolean internalUser)
	{
		return null;
	}

	public Long[] getImageSize(String id, String imageType, boolean internalUser)
	{
		return null;
	}
	
	public double getMaxResolution(String filename, String imageType)
	{
		return 0;
	}
	
	@Override
	public String[] getBrowseURLs(String filename)
	{
		String[] httpPath= new String[1];
		httpPath[0]="http://docs.example/index.php?title=jmars";
		
		return httpPath;
	}

}
