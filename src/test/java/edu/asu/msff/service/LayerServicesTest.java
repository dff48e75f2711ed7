/*
 * Checks the layer-information, timestamp, layer-parameter and source-lookup services by passing a
 * service name and query to the fixture's object helper and comparing what comes back. The answers
 * depend on the client version given in jmars_version, which is compared part by part as numbers.
 * Layer-info and parameter answers come back as lists, and timestamp and source lookups come back
 * as strings. One test also captures the statistics line printed for each request.
 */
package edu.asu.msff.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import edu.asu.msff.StampServerFixture;

public class LayerServicesTest extends StampServerFixture {
	@Test
	public void layerInfoByIdGivesLinksFromVersion305() throws Exception {
		// From version 3.0.5 the answer gains a fifth element, the comma-wrapped link list, and
		// 3.0.4 still gets only four.
		assertEquals(Arrays.asList("", "Cit A", "Desc A", "m", ",http://a,http://b,"),
				object("LayerInfoFetcher?layerId=1&jmars_version=3.0.5"));
		assertEquals(Arrays.asList("", "Cit A", "Desc A", "m"), object("LayerInfoFetcher?layerId=1&jmars_version=3.0.4"));
		// Versions compare part by part as numbers: 3.0.10 is newer than 3.0.5
		assertEquals(5, ((List<?>) object("LayerInfoFetcher?layerId=1&jmars_version=3.0.10")).size());
		// An unknown layer id gives an empty list, not an error.
		assertEquals(Arrays.asList(), object("LayerInfoFetcher?layerId=99"));
	}

	/**
	 * Body and layer type match in any case, since Mars/MAP and mars/map both find layers.
	 */
	@Test
	public void layerInfoByBodyTypeAndKeyFallsBackToTheExactName() throws Exception {
		// "Layer A" ends the layer's comma-joined name list "Alpha,Layer A"
		assertEquals(Arrays.asList("Layer A", "Cit A", "Desc A", "m"),
				object("LayerInfoFetcher?body=Mars&layerType=MAP&layerKey=Layer%2520A"));
		// Earth Relief is no Mars layer, but its exact name finds it
		assertEquals(Arrays.asList("Earth Relief", "Cit D", "Desc D", "m", ""),
				object("LayerInfoFetcher?body=mars&layerType=map&layerKey=Earth+Relief&jmars_version=3.1.0"));
	}

	@Test
	public void failedQueryIsRecordedAsAnError() throws Exception {
		// A non-numeric id also gives an empty list, but the stats line shows it as an error.
		assertEquals(Arrays.asList(), object("LayerInfoFetcher?layerId=abc"));
		// The stats line is printed after the answer is sent
		String printed = output("STATS", () -> object("LayerInfoFetcher?layerId=abc"));
		assertTrue(printed, printed.contains("STATS /LayerInfoFetcher time="));
		assertTrue(printed, printed.contains("internal=false error=true"));
		// A successful request is logged with error=false, which shows that the flag tracks the
		// outcome.
		printed = output("STATS", () -> object("LayerInfoTimestamp?body=mars"));
		assertTrue(printed, printed.contains("internal=false error=false"));
	}

	@Test
	public void latestTimestampForBodyAndGroups() throws Exception {
		// With two groups, the latest timestamp across both is returned.
		assertEquals("2026-03-01 00:00:00", object("LayerInfoTimestamp?body=mars&layerGroup=group1,group2"));
		// Defaults: mars, group all
		assertEquals("2026-02-01 00:00:00", object("LayerInfoTimestamp"));
	}

	/**
	 * Gives the first field of each row, the layer name, in the order the server sent them.
	 */
	private static List<Object> names(String query) throws Exception {
		List<Object> names = new ArrayList<Object>();
		for (Object layer : (List<?>) object("LayerParameterFetcher?" + query))
			names.add(((List<?>) layer).get(0));
		return names;
	}

	@Test
	public void layerParametersInWeightOrder() throws Exception {
		@SuppressWarnings("unchecked")
		List<List<Object>> layers = (List<List<Object>>) object("LayerParameterFetcher?body=mars&layerGroup=group1,group2&jmars_version=3.1.0");
		// At 3.1.0 only two layers come back, because "Layer C new" needs a newer client (see the
		// next test).
		assertEquals(2, layers.size());
		assertEquals(Arrays.asList("Layer B 3D", "Cat", "Topic", true, "3d", "mars"), layers.get(0).subList(0, 6));
		List<Object> a = layers.get(1);
		assertEquals(Arrays.asList("Layer A", "Cat", "Topic", false, "map", "mars"), a.subList(0, 6));
		// Fields 6 and 14 are string arrays, and fields 7 to 13 are plain values.
		assertArrayEquals(new String[] { "o1", "o2" }, (String[]) a.get(6));
		assertEquals(Arrays.asList("Cit A", "Desc A", "1", "Sub", "group1", "m", ",http://a,http://b,"), a.subList(7, 14));
		assertArrayEquals(new String[] { "s1" }, (String[]) a.get(14));
	}

	@Test
	public void layerParametersLeaveOutMac3dLayersAndNewerLayers() throws Exception {
		// On Mac OS X, 3.0.2 drops the 3D layer and 3.0.3 keeps it.
		assertEquals(Arrays.asList("Layer A"), names("body=mars&layerGroup=group1,group2&os_name=Mac+OS+X&jmars_version=3.0.2"));
		assertEquals(Arrays.asList("Layer B 3D", "Layer A"), names("body=mars&layerGroup=group1,group2&os_name=Mac+OS+X&jmars_version=3.0.3"));
		assertEquals(Arrays.asList("Layer B 3D", "Layer A", "Layer C new"), names("body=mars&layerGroup=group1,group2&jmars_version=9.9.9"));
		// Versions compare part by part as numbers
		assertEquals(Arrays.asList("Layer B 3D", "Layer A"), names("body=mars&layerGroup=group1,group2&os_name=Mac+OS+X&jmars_version=3.0.10"));
		// A two-part version such as 10.0 still counts as newer than 9.9.9.
		assertEquals(Arrays.asList("Layer B 3D", "Layer A", "Layer C new"), names("body=mars&layerGroup=group1,group2&jmars_version=10.0"));
	}

	@Test
	public void sourceLookupGivesCrismUrls() throws Exception {
		// With no imageType the TRDR image is returned, and type names match in any case.
		assertEquals("http://pds.example/crism/trdr/FRT00003E12.IMG", object("SourceLookup?instrument=crism&id=3E12"));
		assertEquals("http://pds.example/crism/trdr/FRT00003E12.LBL", object("SourceLookup?instrument=crism&id=3E12&imageType=TRDR-LBL"));
		assertEquals("http://pds.example/crism/ddr/FRT00003E12.IMG", object("SourceLookup?instrument=crism&id=3E12&imageType=ddr-img"));
		assertEquals("http://pds.example/crism/ddr/FRT00003E12.LBL", object("SourceLookup?instrument=crism&id=3E12&imageType=DDR-LBL"));
		String error = "Error: No file found with the selected parameters";
		// Any instrument other than crism, or an unknown id, gives this error text rather than a
		// failure.
		assertEquals(error, object("SourceLookup?instrument=tims&id=T001"));
		assertEquals(error, object("SourceLookup?instrument=crism&id=NOPE"));
	}
}
