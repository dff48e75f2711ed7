package edu.asu.msff.params;

/**
 * What GenericStampParams.validateSettings found for one instrument.
 */
public class InstrumentTest {
	String instrument;
	boolean passed;
	int missingFields;
	int namedFields;
	int recordCnt;
}
