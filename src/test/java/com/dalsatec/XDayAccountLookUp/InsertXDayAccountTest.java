/*
 * Checks that InsertXDayAccount writes one row into tblXDay_Transaction, found again by Conn_Id,
 * and that a missing field gives retCode -1 and no row. The transaction helper builds a full input
 * so each test changes only what it needs, and the two tests use different Conn_Id values so
 * neither finds the other's row.
 */
package com.dalsatec.XDayAccountLookUp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InsertXDayAccountTest {

	private static JSONObject transaction(String connId) {
		return new JSONObject().put("key", Tables.KEY).put("Reference_Number", "R200").put("Conn_Id", connId)
				.put("Campaign", "CMP").put("Account_Type", "LOAN").put("Account_Number", "4200").put("Disposition_Id", "41")
				.put("Transaction_Amount", "12.05").put("ANI", "5550100200").put("DNIS", "50222")
				.put("App_Call_Id", "CALL200").put("PayX_Confirmation_Number", "C200");
	}

	@Test
	void insertRecordsTheTransaction() throws Exception {
		JSONObject output = new InsertXDayAccount().callBackend(transaction("conn-200"));
		assertEquals("0", Tables.parsed(output, "backendOutput").getString("retCode"));
		Map<String, Object> row = Tables.row("SELECT * FROM [XDay].[dbo].[tblXDay_Transaction] WHERE Conn_Id = ?", "conn-200");
		assertEquals("R200", row.get("Reference_Number"));
		assertEquals("41", row.get("Disposition_Id"));
		// The amount text "12.05" must come back as the BigDecimal 12.05; BigDecimal equals also
		// compares scale, so 12.050 would not match.
		assertEquals(new BigDecimal("12.05"), row.get("Transaction_Amount"));
		assertEquals("C200", row.get("PayX_Confirmation_Number"));
	}

	@Test
	void missingFieldWritesNoRow() throws Exception {
		JSONObject input = transaction("conn-201");
		input.remove("ANI");
		String output = new InsertXDayAccount().callBackend(input).getString("backendOutput");
		// Checked as raw text, so retCode -1 must be the first key in the output.
		assertTrue(output.startsWith("{\"retCode\":\"-1\","), output);
		assertNull(Tables.row("SELECT * FROM [XDay].[dbo].[tblXDay_Transaction] WHERE Conn_Id = ?", "conn-201"));
	}
}
