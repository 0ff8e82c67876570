/*
 * Looks up reference numbers by phone number and returns them as a JSON response. callBackend runs
 * a parameterized select on the phone table. It puts retCode 0 with the last matching reference
 * number and the match count in backendOutput, retCode 1 when nothing matches, and -1 on any
 * exception, and sets log_str alongside. ConvertCurrency is a separate helper that turns an amount
 * string into decimal form.
 */
package com.dalsatec.XDayAccountLookUp;

import com.dalsatec.backend.DalsatecBackendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class  PhoneLookUp implements DalsatecBackendProxy 
{
	private static Logger logger = LogManager.getLogger("Backend");

	public static void main(String[] args) 
	{
		try{
		    JSONObject input = new JSONObject();
		    
		    input.put("PhoneNumber","5550100002");
		    input.put("key","XDAY-GENSQL-DEV");
		    input.put("connectionURL","jdbc:sqlserver://db-server.example:5533;databaseName=XDay;user=<DB_USER>;password=<DB_PASSWORD>;");
		    
		     JSONObject output = new PhoneLookUp().callBackend(input);
		     System.out.println("Output :: "+output);
		}
		catch(Exception e){
				System.out.println("Got exception - "+e.getMessage());
		}

	}

	@Override
	public JSONObject callBackend(JSONObject input) {
		Connection connection = null;
		ResultSet resultSet = null;
		JSONObject XDayResponse = new JSONObject();
		int noOfRecord = 0;
		String log_str = null;
		try {
			Context ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup("java:comp/env/"+input.getString("key"));
			connection = ds.getConnection();
			String selectSQL = "SELECT [ReferenceNumber] FROM [XDay].[dbo].[tblPhoneNumber] where PhoneNumber = (?)";
			PreparedStatement statement = connection.prepareStatement(selectSQL);
			statement.setString(1, input.getString("PhoneNumber"));
			resultSet = statement.executeQuery();
			JSONObject record = new JSONObject();
			if(resultSet != null) {
				// Each row overwrites record, so the response holds the last row's trimmed
				// reference number, and noOfRecord ends equal to the row count; a null reference
				// number throws NullPointerException and ends as retCode -1.
				while (resultSet.next()){
					noOfRecord++;
					record.put("REFERENCENUMBER", resultSet.getString(1).trim());
					record.put("noOfRecord", noOfRecord);
					XDayResponse.put("backendOutput",  "{\"retCode\":\"0\",\"PhoneLookUpResponse\":"+record+"}");
				}
				// This is set even when no row matched; the zero-count check below then replaces
				// it.
				log_str = "{\"retCode\":\"0\",\"XDayResponse\":"+record+"}";
			}
			if(noOfRecord == 0) {
				XDayResponse.put("backendOutput",  "{\"retCode\":\"1\"}");
				log_str = "{\"retCode\":\"1\",\"XDayResponse\":\"Zero Records Found\"}";		
			}
		}catch (Exception e) {
			logger.error("Got exception - "+e.toString());
			try{
				XDayResponse.put("backendOutput",  "{\"retCode\":\"-1\"}");
				log_str = "{\"retCode\":\"-1\",\"returnMessage\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}";
			}catch(JSONException jsonEx) {}
		}finally{
			try{
				if (resultSet != null) resultSet.close();
				if (connection != null) connection.close();
				XDayResponse.put("log_str",log_str);
			}catch(JSONException jsonEx) {}catch(SQLException sqlEx) {
				sqlEx.printStackTrace();
			}			
		}		
		return XDayResponse;		
	}

	/**
	 * An amount without a decimal point is read as cents, so "1205" becomes 12.05 and "5" becomes
	 * 0.05; amounts that already contain a point skip the division. Leading zeros are then dropped
	 * unless the string is all zeros, so "0.05" turns into ".05" while "000" keeps one "0". A
	 * non-numeric amount without a point throws NumberFormatException.
	 */
	public String ConvertCurrency(String amount) {
		Double amount1 = null;
		if (amount.indexOf('.') < 0) {
			amount1 = Double.parseDouble(amount);
			amount1 = amount1 / 100;
			amount = amount1.toString();
		}
		if (amount != null && amount.length() > 0) {
			String strPattern = "^0+(?!$)";
			amount = amount.replaceAll(strPattern, "");
		}
		return amount;
	}

}
