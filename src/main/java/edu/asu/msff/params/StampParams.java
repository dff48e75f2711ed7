package edu.asu.msff.params;

import edu.asu.msff.DataField;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This interface specifies all the data needed by the search dialog and
 * by the jaws server in order to create stamps. This data is prepared by
 * the server side and sent to the client as part of the various query.  
 * 
 * Subclasses that implement this interface should also implement the following
 * method: 
 * 
 * public StampParams newInstance(String instrumentName, boolean internalUser);
 * public StampParams newInstance(boolean internalUser);
 * 
 */
public interface StampParams {

	/**
	 * Stores one named search value that the filtered getSQL and getCountSQL use.
	 */
	void setFilter(String filterName, String filterValue);
	DataField[] getFields();     // return all the fields         
	DataField[] getFilterFields();  // these are the fields which will be displayed on the search dialog
	
	//in this method we can specify a query that will be used for this instrument. the parametr that is passed is the current set of values that the user has selected
	//in the search dialog. it should be used in the where clause.
	String getSQL(String filter); 
	//in case the user has not picked search values this method will be called to get the SQL used for this instrument
	String getSQL();

	//this should be the aggregate of the same query above
	String getCountSQL(String filter);
	//in case the user has not picked search values this method will be called to get the SQL used for this instrument
	String getCountSQL();

	//we might need to order results before sending back to the client
	String getOrderBy();
	
	//in this method we map the column information to the layer information
	//returns the column name that contains the unique id
	String getIDfilter(); 
	//returns the columm name for the min latitude
	String getMinLatFilter();
	//returns the column name for the max latitude
	String getMaxLatFilter();
	//returns the column name for the min longitude
	String getMinLonFilter();
	//returns the column name for the max longitude
	String getMaxLonFilter();
	//returns the column name for the geometry. in case the data is stored as lat/lon then this can be a function or sql expression that will generate geometry
	String getPolygonCol();
	//if the stamp/footprint data has another srid, it can be specified here
	String getSRID();
	
	/**
	 * Returns a fresh instance, so per-request filter state is not shared between searches.
	 */
	StampParams newInstance(boolean internalUser);

	//The StampParams may implement this method to allow for recovery of instances of
	//this class by name.
	StampParams newInstance(String instName, boolean internalUser);

	//This method returns the geometry points for the specified filename.
	String getPointsQuery(String filename, String imageType);

	/*
	 * returns a list of URLs to browse images for the specified filename
	 */
	String[] getBrowseURLs(String filename);

	
	/** 
	 * This function returns the filename for the thumbnail image based on product id and instrument
	 * @param filename - product id for the image
	 * @param imageType - 
	 *@param zoom - the zoom factor
	 * @param startx - start position for the tile in mars coordinates
	 * @param starty - start position for the tile in mars coordinates
	 * @param width - width of the requested tile
	 * @param height - height of the requested tile
	 * @param internalUser - true for internal users
	 * @return filename corresponding to filename<fn>_<imageType>.jpg
	 */
	String getImageFile(String filename, String imageType, double zoom,
			String startx, String starty, String width, String height, boolean internalUser);
	
	/** 
	 * This function returns the filename for the projected  image based on product id and instrument
	 * The projection needs to be passed
	 * @param filename - product id for the image
	 * @param imageType - 
	 *@param zoom - the zoom factor
	 * @param startx - start position for the tile in mars coordinates
	 * @param starty - start position for the tile in mars coordinates
	 * @param width - width of the requested tile
	 * @param height - height of the requested tile
	 * @param internalUser - true for internal users
	 * @return filename corresponding to filename<fn>_<imageType>.jpg
	 */
	public default String getImageFile(String filename, String imageType, double zoom,
			String startx, String starty, String width, String height, boolean internalUser, String projection){
		// The projection is ignored by default. Implementations that need it must override this
		// overload.
		return getImageFile(filename, imageType, zoom, startx, starty, width, height, internalUser);
	}

	/**
	 * This value is the divisor when an implementation turns zoom into scale, so returning 0 would
	 * divide by zero there.
	 */
	double getMaxResolution(String filename, String imageType);

	/**
	 * this method returns the dimensions of the image with the specified filename
	 * @param id - the product id for the image
	 * @param imageType - 
	 * @param internalUser - true for internal users
	 * @return array of two longs. The first is the line count, the second is the sample count 
	 */
	public Long[] getImageSize(String id, String imageType, boolean internalUser);
	/**
	 * Unlike the other lookups, this one may throw a checked exception, and callers must handle
	 * it.
	 */
	public List<String> getImageTypes(String imageId, String version) throws Exception;

	public default Long[] getLocalImageSize(String id, String imageType, boolean internalUser) {
		// Null means no local size is available for this instrument.
		return null;
	}

	/** 
	 * This function returns the filename for the thumbnail image based on product id and instrument
	 * @param filename - product id for the image
	 * @param imageType - 
	 * @return filename corresponding to filename<fn>_<imageType>.jpg
	 */   
	String getLocalImageFile(String filename, String imageType);
	
	/**
	 * This function returns Layer specific parameters. It is used to pass various javascript params to the JMars Layer
	 * @return Map containing various parameters
	 */
	public HashMap<String,String> getLayerParams();

	/**
	 * This function returns any params that are required by the Java merge code in order to create various
	 * projections. These need to be requested separately since different data products might have specific
	 * projection data. These values will be returned from the database along with the stamp query.
	 * @param imageId The product id for the image
	 * @param version The product version for the image
	 * @return map containing various parameters
	 */
	public default HashMap<String,String> getProjectionParams(String imageId, String version){
		// Each call returns a new empty map, so callers may add to it without affecting other
		// calls.
		return new HashMap<>();
	}
	
	/**
	 * Gets the instrument related to this StampParams instance.
	 * @return name of the instrument represented by this StampParams instance.
	 */
	String getInstrument();

	Connection getDatabaseConnection() throws Exception;
	
	public default boolean uses3DCoords(){
		// By default coordinates are treated as 2D.
		return false;
	}

}
