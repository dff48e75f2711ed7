/*
 * Builds and runs searches over footprint records in one to three database tables joined on a
 * shared key column, and serves cropped or scaled image files through GDAL. Filter criteria live
 * in DataField objects held twice, in an ordered list and in a name-keyed map, so that setFilter
 * and the lat/lon/ID getters change and read the same objects. The protected table, column and
 * where-clause fields feed getSQL, getCountSQL, getRandomId and getIDfilter, and the no-op init
 * hooks here leave them at their defaults. validateSettings and main run a self-check over every
 * Instrument value, running one sample row query and a count query for each.
 */
package edu.asu.msff.params;

import edu.asu.msff.DataField;
import edu.asu.msff.service.Database;
import edu.asu.msff.service.Instrument;
import edu.asu.msff.util.ColumnMapper;
import edu.asu.msff.util.GDALTranslate;
import edu.asu.msff.util.ResultData;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class GenericStampParams implements StampParams {
	/**
	 * fields keeps insertion order for getFields and getFilterFields, and fieldMap indexes the
	 * same DataField instances by getFieldName, so a value set through the map shows up in the
	 * list too.
	 */
	Vector<DataField>  		fields = new Vector<DataField> ();
	Hashtable<String,DataField>  fieldMap = new Hashtable<String,DataField>();
	/**
	 * Index handed to Database for connections and queries; when it is 0, getRandomId returns null
	 * without querying.
	 */
	protected int database=0;
	
	@Override
	public Connection getDatabaseConnection() throws Exception{
		return Database.getConnection(database);
	}
	protected String primaryKey = "product_id";
	protected String table1 = "";
	protected String table2 = null;
	protected String table3 = null;
	protected String jmarsFields = "";
	protected String jmarsFields2 = null;
	protected String jmarsFields3 = null;
	/**
	 * Appended after the join conditions in every generated query, so the default " 1=1 " keeps a
	 * trailing "and " valid when no other condition exists.
	 */
	protected String whereClause = " 1=1 ";
	protected String instrumentName = "";
	protected String polygonCol = "p";
	protected String srid = "4326";
	
	/**
	 * Both init hooks are empty here; each constructor calls one of them only after the three base
	 * fields are in both fields and fieldMap.
	 */
	protected void init() {
	}
	boolean internal = false;
	protected void init(boolean internal) {
	}
	
	public String getInstrument() {
		return instrumentName;
	}
	
	/**
	 * With table1 "a" and table2 "b", the query reads "select a.product_id from a, b where
	 * a.product_id=b.product_id and  1=1  order by random() limit 1". Any exception is printed and
	 * null is returned.
	 */
	public String getRandomId(){
		if(database==0) return null;
		try{
			String randomQuery="select "+table1+"."+primaryKey+" from "+table1;
			if(table2!=null && table2.length()>0)randomQuery+=", "+table2;
			if(table3!=null && table3.length()>0)randomQuery+=", "+table3;
			randomQuery+=" where ";
			if(table2!=null && table2.length()>0)
				randomQuery+=table1+"."+primaryKey+"="+table2+"."+primaryKey+" and ";
			// table3 is joined to table2, not to table1, so this condition names table2 directly.
			if(table3!=null && table3.length()>0)
				randomQuery+=table2+"."+primaryKey+"="+table3+"."+primaryKey+" and ";
			
			randomQuery+=whereClause;
			randomQuery+=" order by random() limit 1";
			System.out.println("query = "+randomQuery);
			ResultData ret = Database.executeQuery(database, randomQuery);
		
			// Reads the key from the single returned row by the bare primaryKey column name.
			return ret.getRow(0).getString(primaryKey);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public GenericStampParams() { 
		DataField ids = new DataField("Basic", "Image ID(s)", table1, primaryKey,
				"idList", false, true);
		ids.setString(true);
		fields.add(ids);

		fields.add(new DataField("Basic", "Longitude (East)", table1, "p",
				"longitude", true, "0", "360", null, false, false));
		fields.add(new DataField("Basic", "Latitude (North)", table1, "p",
				"latitude", true, "-90", "90", null, false, false));

		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
		init();
	}

	/**
	 * Same setup as the default constructor but ends with init(internal); the internal field is
	 * not assigned here.
	 */
	public GenericStampParams(boolean internal) {
		
		DataField ids = new DataField("Basic", "Image ID(s)", table1, primaryKey,
				"idList", false, true);
		ids.setString(true);
		fields.add(ids);

		fields.add(new DataField("Basic", "Longitude (East)", table1, "p",
				"longitude", true, "0", "360", null, false, false));
		fields.add(new DataField("Basic", "Latitude (North)", table1, "p",
				"latitude", true, "-90", "90", null, false, false));

		for (DataField df : fields) {
			fieldMap.put(df.getFieldName(), df);
		}
		init(internal);
	}
	
	
	@Override
	public void setFilter(String name, String newValue) {
		// Null or blank values return early, so this method cannot clear a filter that is already
		// set.
		if(newValue==null || newValue.trim().length()==0) return;
		
		name=name.trim();
		newValue=newValue.trim();
		
		// "minlatitude" drops its three-letter prefix to become "latitude" and sets the lower
		// value; "maxlatitude" sets the max value. If the rest after "min" or "max" is not a key,
		// the whole name is tried as an exact key.
		if (name.startsWith("min") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setValue(newValue.trim());
		} else if (name.startsWith("max") && fieldMap.containsKey(name.substring(3))) {
			fieldMap.get(name.substring(3)).setMaxValue(newValue.trim());
		} else if (fieldMap.containsKey(name)) {
			fieldMap.get(name).setValue(newValue.trim());
		}
	}
	
	@Override
	public DataField[] getFields() {
		DataField[] data = new DataField[fields.size()];
		return fields.toArray(data);
	}
	
	@Override
	public DataField[] getFilterFields() {
		Vector<DataField> filteredFields = new Vector<DataField>();
		for(DataField df : fields) {
			// A field counts as an active filter when it has a value, or when it is a range with
			// only a max set.
			if ((df.getValue() != null) || (df.isRange() && df.getMaxValue() != null))
				filteredFields.add(df);
		}
		DataField[] data = new DataField[filteredFields.size()];
		return filteredFields.toArray(data);
	}
	@Override
	public String getLocalImageFile(String filename,String imageType) {
		return "";
	}
	@Override
	public Long[] getLocalImageSize(String id, String imageType, boolean internalUser) {
		return getImageSize(id, imageType, internalUser);
	}
	/**
	 * Depends on the "idList" entry that both constructors register, and returns "" when no IDs
	 * were entered.
	 */
	public String getIDfilter(){
		DataField idList = fieldMap.get("idList");
		String vals = idList.getValue();
			
		if(vals==null || vals.trim().length() < 1) return "";
		
		boolean fuzzyMatching = true;
		// Lists longer than 1000 characters switch from pattern matching to an exact IN list.
		if(vals.length()>1000) fuzzyMatching = false;
		StringTokenizer st = new StringTokenizer(vals, ",");
		String formattedVals="";
		//build the set of filtered ids
		if(st.hasMoreTokens()){
			// Single quotes are doubled so each token stays inside its SQL literal, and tokens are
			// uppercased to match upper() on the column. With "abc, d" the fuzzy form is
			// "%ABC%|%D%" and the exact form is "'ABC','D'"; empty tokens are skipped.
			String tok = st.nextToken().trim().replace("'", "''");
			if(tok.length()>0){
				if(fuzzyMatching)
					formattedVals = "%"+tok.toUpperCase()+"%";
				else
					formattedVals = "'"+tok.toUpperCase()+"'";
			}
		}
		while(st.hasMoreTokens()){
			String tok = st.nextToken().trim().replace("'", "''");
			if(tok.length()>0){
			if(fuzzyMatching)
				formattedVals+="|%"+tok.toUpperCase()+"%";
			else
				formattedVals +=",'"+tok.toUpperCase()+"'";
			}
		}
		
		// Leading " AND " lets the caller append this after an existing where clause.
		String query = " AND (upper("+table1+"."+primaryKey+")";
		
		if(fuzzyMatching)
			query+=" similar to '("+formattedVals+")') ";
		else
			query+=" in ("+formattedVals+")) ";
		
		return query;
	}
	
	/**
	 * A missing field or an empty min value gives the full range bound, "-90" here and "90" in
	 * getMaxLatFilter.
	 */
	public String getMinLatFilter() {
		DataField df = fieldMap.get("latitude");
		String defaultVal = "-90";
		if(df!=null) {
			String latVal = df.getMinValue();
			if(latVal == null || latVal.length() == 0)
				return defaultVal;
			return latVal;
		} else {
			return defaultVal;
		}
	}
	public String getMaxLatFilter() {
		DataField df = fieldMap.get("latitude");
		String defaultVal = "90";
		if(df!=null) {
			String latVal = df.getMaxValue();
			if(latVal == null || latVal.length() == 0)
				return defaultVal;
			return latVal;
		} else {
			return defaultVal;
		}
	}
	public String getMinLonFilter() {
		DataField df = fieldMap.get("longitude");
		String defaultVal = "0";
		if(df!=null) {
			String lonVal = df.getMinValue();
			// A trailing "E" is stripped, and the value is then wrapped once into 0..360: "-10"
			// becomes "350.0", "370E" becomes "10.0". Text that does not parse returns the
			// default.
			if(lonVal != null && lonVal.endsWith("E"))
				lonVal = lonVal.substring(0,lonVal.length()-1);
			if(lonVal == null || lonVal.length() == 0)
				return defaultVal;
			try {
				double lon = Double.parseDouble(lonVal);
				if(lon < 0) {
					lon = lon + 360;
				}
				if(lon > 360) {
					lon = lon - 360;
				}
				return ""+lon;
			} catch (Exception e) {
				return defaultVal;
			}
		} else {
			return defaultVal;
		}
	}
	public String getMaxLonFilter() {
		DataField df = fieldMap.get("longitude");
		String defaultVal = "360";
		if(df!=null) {
			String lonVal = df.getMaxValue();
			// Same handling as getMinLonFilter, but the default is "360".
			if(lonVal != null && lonVal.endsWith("E"))
				lonVal = lonVal.substring(0,lonVal.length()-1);
			if(lonVal == null || lonVal.length() == 0)
				return defaultVal;
			try {
				double lon = Double.parseDouble(lonVal);
				if(lon < 0) {
					lon = lon + 360;
				}
				if(lon > 360) {
					lon = lon - 360;
				}
				return ""+lon;
			} catch (Exception e) {
				return defaultVal;
			}
		} else {
			return defaultVal;
		}
	}
	
	public String getPolygonCol(){
		return polygonCol;
	}
	
	
	public String getSRID(){
		return srid;
	}
	
	public String getOrderBy(){
		// No leading space, so validateSettings' concatenation relies on getSQL ending in
		// whereClause's trailing space.
		String query = "ORDER BY "+table1+"."+primaryKey+" ASC";
		return query;
	}

	@Override
	public String getImageFile(String filename, String imageType,
			double zoom, String startx, String starty, String width, String height, boolean internalUser, String projection) {
		return getImageFile(filename,imageType,zoom,startx,starty,width,height,internalUser);
	}
	
	@Override
	public String getImageFile(String filename, String imageType,
			double zoom, String startx, String starty, String width, String height, boolean internalUser) {
	    // zoom is expressed as a percentage of the maximum resolution: zoom 2 with a max
	    // resolution of 4 gives scale 50.0, passed to GDAL as text.
	    double scale = zoom * 100.0 / getMaxResolution(filename, imageType);
	    String infile = getLocalImageFile(filename,imageType);
	    File f = new File(infile);
	    
	    File file = null;
	    // The file extension, checked case-insensitively, picks TIFF or PNG translation. Both
	    // paths take the same crop window and scale.
	    if(infile.toLowerCase().endsWith(".tif")) {
	        file = GDALTranslate.translateTIFF(f.getAbsolutePath(), startx, starty, width, height, ""+scale);
	    } else {
	        file = GDALTranslate.translatePNG(f.getAbsolutePath(), startx, starty, width, height, ""+scale);
	    }
		return file.getAbsolutePath();
	}

	@Override
	public String getSQL(String user) {
		return getSQL();
	}	
	/**
	 * Picks one of three shapes: a single table when table2 or jmarsFields2 is null, three joined
	 * tables when table3 and jmarsFields3 are both set, otherwise two tables. Each shape starts
	 * with the key as id and then p, a column order that validateSettings depends on.
	 */
	public String getSQL() {
		String query="";
		if(table2==null || jmarsFields2==null){
				query="select "+table1+"."+primaryKey+" as id, p, "+table1+"."+primaryKey+", "+jmarsFields+" from "+table1+" where "+whereClause;
		}else if(table3!=null && jmarsFields3!=null){
			query="select "+table1+"."+primaryKey+" as id, p, "+table1+"."+primaryKey+", "+jmarsFields;
			if(jmarsFields2!=null && jmarsFields2.length()>0)query+=", "+jmarsFields2;
			if(jmarsFields3!=null && jmarsFields3.length()>0)query+=", "+jmarsFields3;
			query+=" from "+table1+", "+table2+", "+table3+" where "+table1+"."+primaryKey+"="+table2+"."+primaryKey+" and "+table2+"."+primaryKey+"="+table3+"."+primaryKey+" and "+whereClause;
		}else{
			query="select "+table1+"."+primaryKey+" as id, p, "+table1+"."+primaryKey+", "+jmarsFields;
			if(jmarsFields2!=null && jmarsFields2.length()>0)query+=", "+jmarsFields2;
			query+=" from "+table1+", "+table2+" where "+table1+"."+primaryKey+"="+table2+"."+primaryKey+" and "+whereClause;
		}
		return query;
	}
	
	@Override
	public String getCountSQL(String user) {
		return getCountSQL();
	}	
	public String getCountSQL() {
		String query="select count("+table1+"."+primaryKey+") ";
		query+=" from "+table1;
		if(table2!=null && table2.length()>0)query+=", "+table2;
		if(table3!=null && table3.length()>0)query+=", "+table3;
		query+=" where ";
		if(table2!=null && table2.length()>0)
			query+=table1+"."+primaryKey+"="+table2+"."+primaryKey+" and ";
		if(table3!=null && table3.length()>0)
			query+=table2+"."+primaryKey+"="+table3+"."+primaryKey+" and ";
		
		query+=whereClause;
		return query;
	}

	/**
	 * Result stays failed unless both queries succeed. The passed instance is used only to look up
	 * its Instrument, and a fresh params(false) instance is then tested in its place.
	 */
	public static InstrumentTest validateSettings(GenericStampParams params){
		InstrumentTest testResults = new InstrumentTest();
		
		if(params.getInstrument()==null || params.getInstrument().length()==0){
			Exception e = new Exception("Instrument is null! "+params);
			e.printStackTrace();
			return testResults;
		}
			

		Instrument instrument = Instrument.valueOf(params.getInstrument());
		testResults.instrument=instrument.name();

		params = (GenericStampParams) instrument.params(false);
		
		// Davinci-based params are reported as passed without any query.
		if(params instanceof DavinciStampParams){
			testResults.passed=true;
			return testResults;
		}
		
		try (Connection c = Database.getConnection(params.database)) {

			String sql=params.getSQL();
			sql=sql+params.getOrderBy();
			sql=sql + " limit 1";
			ResultSet rs = c.createStatement().executeQuery(sql);
			ResultSetMetaData metaData = rs.getMetaData();
			// The first two columns (id and p) are skipped. Each remaining column is counted as
			// missing when its mapped displayName is the same String instance as the lowercased
			// column name, and as named otherwise.
			int colCount = metaData.getColumnCount()-2;
			String[] columnNames = new String[colCount];
			ColumnMapper[] colMap = new ColumnMapper[colCount];
			for (int i=0;i<colCount;i++){
				String colName = metaData.getColumnName(i+3).toLowerCase();
				colMap[i] = ColumnMapper.getDisplayVal(params.getInstrument(),colName);
				if(colMap[i].displayName == colName){
					testResults.missingFields++;
				}else{
					testResults.namedFields++;
				}
				columnNames[i]=colMap[i].displayName;
			}
			// An empty result returns with passed still false, though the field counts are already
			// filled in.
			if(!rs.next()){
				rs.close();
				System.out.println("No rows returned!!");
				return testResults;
			}
			rs.close();
			
			// Uses the same table joins and whereClause as getSQL, so recordCnt matches the rows
			// the search would return.
			sql=params.getCountSQL();
			rs = c.createStatement().executeQuery(sql);
			int cnt =0;
			if(rs.next()){
				cnt = rs.getInt(1);
			}
			testResults.recordCnt=cnt;
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
			return testResults;
		}
		testResults.passed=true;
		return testResults;
	}

	@Override
	public HashMap<String, String> getLayerParams() {
		// Returned empty here, as a LinkedHashMap so entries added by callers keep their insertion
		// order.
		HashMap<String,String> parameters = new LinkedHashMap<String,String>();
		return parameters;
	}

	String planetViewURL = "http://viewer.example/planetview/inst/";
	String kViewURL = "http://data.example/bin/viewer/main.php?inst=";
	
    @Override
    public String[] getBrowseURLs(String filename){
        String[] httpPath=new String[1];
        // Always a single entry built from the instrument name and the given filename.
        httpPath[0]=kViewURL+getInstrument()+"&id="+filename;
        return httpPath;
    }
	@Override
	public HashMap<String,String> getProjectionParams(String imageId,String imageType) {
	    HashMap<String,String> params = new LinkedHashMap<String,String>();
	    
	    params.put("map_projection_type","UNPROJECTED");
	    
		return params;
	}
	
	@Override
	public List<String> getImageTypes(String imageId,String version)
			throws Exception {
		ArrayList<String> types = new ArrayList<String>();
		// Only one type is offered here: the instrument name in upper case.
		types.add(instrumentName.toUpperCase());
		return types;
	}
	
	public static void main(String[] args){
		int total=0;
		int success=0;
		int failed=0;
		int footprints=0;
		int mappedFields=0;
		int missingFields=0;
		// total counts every Instrument, including those skipped by the continue below, so total
		// can exceed success plus failed.
		for (Instrument instrument : Instrument.values()){
			total++;
			try{
				StampParams sp = instrument.params(false);
				if(!(sp instanceof GenericStampParams)) continue;
				String id = ((GenericStampParams)sp).getRandomId();
				// The ID may be null when no row was found. An exception here counts as a failure
				// before validation runs.
				sp.getImageTypes(id,"2.5");
				InstrumentTest it = 
					GenericStampParams.validateSettings((GenericStampParams)sp);
				if(it.passed){
					success++;
					// Footprint and field totals add up only over instruments that passed.
					footprints+=it.recordCnt;
					
					mappedFields+=it.namedFields;
					missingFields+=it.missingFields;
				}else{failed++;}
			}catch(Exception e){
				System.out.println("Failure for: "+instrument.name());
				failed++;
			}
		}

		System.out.println("total instruments = "+total);
		System.out.println("passed validation = "+success);
		System.out.println("failed validation = "+failed);
		System.out.println("total footprints = "+footprints);
		System.out.println("named fields = "+mappedFields);
		System.out.println("missing fields = "+missingFields);
		
	}

	@Override
	public StampParams newInstance(String instName, boolean internal) {
		// The name is ignored.
		return newInstance(internal);
	}
	
	public boolean uses3DCoords(){
		return false;
	}
	
}
