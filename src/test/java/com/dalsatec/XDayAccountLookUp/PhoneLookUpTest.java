/*
 * Tests PhoneLookUp, which maps a number in tblPhoneNumber to its reference number; each test
 * inserts rows under its own numbers, and lookUp returns the parsed backendOutput JSON.
 */
package com.dalsatec.XDayAccountLookUp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PhoneLookUpTest {

	private static JSONObject lookUp(String phoneNumber) {
		return Tables.parsed(new PhoneLookUp().callBackend(new JSONObject().put("key", Tables.KEY).put("PhoneNumber", phoneNumber)), "backendOutput");
	}

	@Test
	void lookUpReturnsTheReferenceNumber() throws Exception {
		// The reference is stored with spaces around it, so the test shows the response trims it
		// to R100.
		Tables.insert("INSERT INTO [XDay].[dbo].[tblPhoneNumber] (PhoneNumber, ReferenceNumber) VALUES (?, ?)", "5550100100", " R100 ");
		JSONObject output = lookUp("5550100100");
		assertEquals("0", output.getString("retCode"));
		assertEquals("R100", output.getJSONObject("PhoneLookUpResponse").getString("REFERENCENUMBER"));
		assertEquals(1, output.getJSONObject("PhoneLookUpResponse").getInt("noOfRecord"));
	}

	@Test
	void twoRowsGiveTheLastAndNoneGivesRetCode1() throws Exception {
		Tables.insert("INSERT INTO [XDay].[dbo].[tblPhoneNumber] (PhoneNumber, ReferenceNumber) VALUES (?, ?), (?, ?)", "5550100101", "R101", "5550100101", "R102");
		JSONObject two = lookUp("5550100101").getJSONObject("PhoneLookUpResponse");
		// With two rows for one number the response carries the later one, R102, while noOfRecord
		// counts both.
		assertEquals("R102", two.getString("REFERENCENUMBER"));
		assertEquals(2, two.getInt("noOfRecord"));
		assertEquals("1", lookUp("5550100199").getString("retCode"));
	}
}
