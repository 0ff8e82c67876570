/*
 * Drives CreateExclusion through callBackend with JSON inputs that name the data source by
 * Tables.KEY, then reads the retCode from the JSON text under backendOutput and, on success, the
 * row copied into the dialler table, read back through Tables.
 */
package com.dalsatec.XDayAccountLookUp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CreateExclusionTest {

	@Test
	void exclusionIsCopiedToTheDiallerTable() throws Exception {
		JSONObject input = new JSONObject().put("key", Tables.KEY).put("contact_info", "").put("Account_Number", "A300");
		assertEquals("0", Tables.parsed(new CreateExclusion().callBackend(input), "backendOutput").getString("retCode"));
		Map<String, Object> row = Tables.row("SELECT * FROM [OCS].[dbo].[tblDNC_KOC] WHERE Customer_Id = ?", "A300");
		// Expire_Date must be today at 23:59:59, so the exclusion runs to the end of the day it is
		// made.
		assertEquals(Timestamp.valueOf(LocalDate.now().atTime(23, 59, 59)), row.get("Expire_Date"));
		assertEquals(row.get("record_id"), row.get("chain_id"));
	}

	@Test
	void noRowOnTheNewKeyGivesRetCode1() throws Exception {
		// Dropping the expression that computes chain_id from record_id is what makes the call
		// find no row on the new key, as this test expects; the finally block puts the expression
		// back so later tests see the usual table.
		Tables.insert("ALTER TABLE [XDay].[dbo].[tblTemp_DNC] ALTER COLUMN chain_id DROP EXPRESSION");
		try {
			JSONObject output = new CreateExclusion().callBackend(new JSONObject().put("key", Tables.KEY).put("contact_info", "").put("Account_Number", "A301"));
			assertEquals("1", Tables.parsed(output, "backendOutput").getString("retCode"));
			assertEquals("No Records Found", Tables.parsed(output, "log_str").getString("StatusDesc"));
		} finally {
			Tables.insert("ALTER TABLE [XDay].[dbo].[tblTemp_DNC] ALTER COLUMN chain_id INT AS (record_id)");
		}
	}

	@Test
	void missingAccountNumberGivesRetCodeMinus1() {
		JSONObject input = new JSONObject().put("key", Tables.KEY).put("contact_info", "");
		assertEquals("-1", Tables.parsed(new CreateExclusion().callBackend(input), "backendOutput").getString("retCode"));
	}
}
