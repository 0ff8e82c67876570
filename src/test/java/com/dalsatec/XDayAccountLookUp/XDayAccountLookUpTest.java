/*
 * Tests XDayAccountLookUp and the ConvertCurrency it shares with PhoneLookUp. The account helper
 * inserts a tblXDay row with fixed raw fields and a chosen business unit; record looks it up by
 * REFERENCENUMBER, requires retCode 0 and returns XDayResponse. Other tests cover the retCodes for
 * no row, a bad RequestParameter and a null business unit.
 */
package com.dalsatec.XDayAccountLookUp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class XDayAccountLookUpTest {

	private static void account(String reference, String businessUnit) throws Exception {
		// Raw values are picked to show formatting: "0012345" becomes 123.45, "240615" becomes
		// 06/15/24, "007" becomes 7 and 3.00 becomes 3.
		Tables.insert("INSERT INTO [XDay].[dbo].[tblXDay] (REFERENCENUMBER, REFERENCE_NUMBER, ACCOUNT_TYPE, ACCOUNT_NUMBER,"
				+ " CURRENT_BALANCE, NEXT_PAYMENT_DUE_DATE, PAST_DUE_DAYS, LATE_CHARGES, Business_Unit)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", reference, reference, "LOAN", "4000", "0012345", "240615", "007", new BigDecimal("3.00"), businessUnit);
	}

	private static JSONObject lookUp(String column, String value) {
		JSONObject input = new JSONObject().put("key", Tables.KEY).put("RequestParameter", column).put("ReferenceNumber", value);
		return new XDayAccountLookUp().callBackend(input);
	}

	private static JSONObject record(String reference) {
		JSONObject output = Tables.parsed(lookUp("REFERENCENUMBER", reference), "backendOutput");
		assertEquals("0", output.getString("retCode"));
		return output.getJSONObject("XDayResponse");
	}

	@Test
	void lookUpReturnsTheAccount() throws Exception {
		account("T100", "KCC");
		JSONObject record = record("T100");
		assertEquals("123.45", record.getString("CURRENT_BALANCE"));
		assertEquals("KCC", record.getString("Business_Unit"));
		assertEquals(1, record.getInt("noOfRecord"));
	}

	@Test
	void derivedFieldsAndDates() throws Exception {
		account("T101", "KCC");
		JSONObject record = record("T101");
		assertEquals("06/15/24", record.getString("NEXT_PAYMENT_DUE_DATE"));
		assertEquals("7", record.getString("PAST_DUE_DAYS"));
		assertEquals("3", record.getString("LATE_CHARGES"));
		assertEquals(LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US), record.getString("CurrentDay"));
		// NextWorkingDay is MM/dd/yy text for a weekday after today; DateinFormat is ISO
		// yyyy-MM-dd text, also never on a weekend.
		LocalDate next = LocalDate.parse(record.getString("NextWorkingDay"), DateTimeFormatter.ofPattern("MM/dd/yy"));
		assertTrue(next.isAfter(LocalDate.now()));
		assertTrue(next.getDayOfWeek() != DayOfWeek.SATURDAY && next.getDayOfWeek() != DayOfWeek.SUNDAY, next.toString());
		LocalDate promise = LocalDate.parse(record.getString("DateinFormat"));
		assertTrue(promise.getDayOfWeek() != DayOfWeek.SATURDAY && promise.getDayOfWeek() != DayOfWeek.SUNDAY, promise.toString());
	}

	@Test
	void businessUnitFlags() throws Exception {
		// CRE sets both isLoan and is360 but not isCard; a flag that does not apply is left out
		// rather than set false.
		account("T102", "CRE");
		JSONObject inTwoGroups = record("T102");
		assertTrue(inTwoGroups.getBoolean("isLoan"));
		assertTrue(inTwoGroups.getBoolean("is360"));
		assertFalse(inTwoGroups.has("isCard"));
		// A second T102 row with unit OTHER makes noOfRecord 2, and the flags follow that later
		// row, so the CRE flags are gone.
		account("T102", "OTHER");
		JSONObject laterRow = record("T102");
		assertEquals(2, laterRow.getInt("noOfRecord"));
		assertFalse(laterRow.has("isLoan") || laterRow.has("is360"), laterRow.toString());
		account("T103", "OTHER");
		JSONObject inNone = record("T103");
		assertFalse(inNone.has("isLoan") || inNone.has("is360") || inNone.has("isCard"));
	}

	@Test
	void noRowBadParameterAndMissingBusinessUnit() throws Exception {
		JSONObject none = lookUp("REFERENCENUMBER", "T199");
		assertEquals("1", Tables.parsed(none, "backendOutput").getString("retCode"));
		assertEquals("Zero Records Found", Tables.parsed(none, "log_str").getString("XDayResponse"));
		// A RequestParameter holding more than a column name gives retCode -1.
		assertEquals("-1", Tables.parsed(lookUp("1=1 OR REFERENCENUMBER", "T199"), "backendOutput").getString("retCode"));
		// A null Business_Unit makes the lookup fail with -1 rather than succeed without flags.
		account("T104", null);
		assertEquals("-1", Tables.parsed(lookUp("REFERENCENUMBER", "T104"), "backendOutput").getString("retCode"));
	}

	@Test
	void convertCurrency() {
		// A string with no point gets one before its last two digits and loses its leading zeros,
		// so "0012345" gives 123.45; "00012.50" keeps its point and gives 12.50. Both classes must
		// agree.
		assertEquals("123.45", new XDayAccountLookUp().ConvertCurrency("0012345"));
		assertEquals("12.50", new XDayAccountLookUp().ConvertCurrency("00012.50"));
		assertEquals("123.45", new PhoneLookUp().ConvertCurrency("0012345"));
		assertEquals("12.50", new PhoneLookUp().ConvertCurrency("00012.50"));
		assertEquals("1234567.89", new XDayAccountLookUp().ConvertCurrency("123456789"));
		assertEquals("1234567.89", new PhoneLookUp().ConvertCurrency("123456789"));
	}
}
