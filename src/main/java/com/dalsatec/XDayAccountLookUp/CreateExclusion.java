/*
 * Records an exclusion for one contact and account in two steps. First it inserts a row into a
 * staging table with an expiry at the last second of the current day and reads back the generated
 * key. Then it copies every staging row whose chain_id equals that key into a second table.
 * callBackend reports the outcome in backendOutput as a JSON string: retCode 0 when at least one
 * row was copied, 1 when none was, and -1 on any exception, with the matching text in log_str.
 * main only sends a sample request through callBackend and prints the result.
 */
package com.dalsatec.XDayAccountLookUp;

import com.dalsatec.backend.DalsatecBackendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class  CreateExclusion implements DalsatecBackendProxy 
{
	private static Logger logger = LogManager.getLogger("Backend");
	/**
	 * Builds a sample request with the fields callBackend reads and prints both the whole response
	 * and its log_str; getString throws if log_str is absent, and the catch reports that.
	 */
	public static void main(String[] args) 
	{
		try{
		JSONObject input = new JSONObject();
		input.put("contact_info","");
	    input.put("Account_Number","99990811068959");
	    input.put("connectionURL","jdbc:sqlserver://db-server.example:5533;databaseName=XDay;user=<DB_USER>;password=<DB_PASSWORD>;");
	    input.put("key","XDAY-GENSQL-DEV");
		JSONObject output = new CreateExclusion().callBackend(input);
	    
	    System.out.println("Output :: "+output);
	    System.out.println("The Log String is  "+output.getString("log_str"));
	    
		}
		catch(Exception e){
				System.out.println("Got exception - "+e.getMessage());
		}

	}

	@Override
	public JSONObject callBackend(JSONObject input) {
		Connection connection = null;
		ResultSet resultSet = null;
		int identity = 0;
		JSONObject backendOutput = new JSONObject();
		String log_str = null;
		//Adding date to get the current date
		DateFormat df1 = new SimpleDateFormat("MM/dd/yyyy");
		Calendar calobj = Calendar.getInstance();
		// Expiry is today's date in MM/dd/yyyy form with " 11:59:59 PM" appended, so the exclusion
		// runs until the end of the day it is created.
		String MIDNIGHT = df1.format(calobj.getTime()) + " 11:59:59 PM";
		
		try {
			Context ctx = new InitialContext();
			// The request's key names the DataSource, looked up under java:comp/env; a missing key
			// or input field throws JSONException, which the catch turns into retCode -1.
			DataSource ds = (DataSource) ctx.lookup("java:comp/env/"+input.getString("key"));
			connection = ds.getConnection();
			String insertTempSQL = "INSERT INTO [XDay].[dbo].[tblTemp_DNC] (contact_info,Customer_Id,Expire_Date) VALUES (?,?,?)";
			PreparedStatement pstmt = connection.prepareStatement(insertTempSQL, Statement.RETURN_GENERATED_KEYS);
			// This plain statement is created up front and is reused below for the select on the
			// staging table.
			Statement statement = connection.createStatement();
			pstmt.setString(1, input.getString("contact_info"));
			pstmt.setString(2, input.getString("Account_Number"));
			pstmt.setString(3, MIDNIGHT);
			pstmt.addBatch();
			pstmt.executeUpdate();
			// The loop keeps the last generated key; if the driver returns none, identity stays 0
			// and the select below looks for chain_id '0'.
			ResultSet res = pstmt.getGeneratedKeys();
			
			while(res.next()) {
				identity = res.getInt(1);
			}
			// Temp Table Select Statement
			String Identity1 = String.valueOf(identity);
			resultSet = statement.executeQuery("SELECT [record_id],[record_type],[record_status],[chain_id],[chain_n],[contact_info],[Customer_Id],[Expire_Date] FROM [XDay].[dbo].[tblTemp_DNC] " + "where [chain_id] = '" + Identity1 + "'");
			if(resultSet != null){
				// Each matching row is copied column by column, the expiry as a timestamp and the
				// rest as strings; every copied row writes the same success result, so one row or
				// many give identical output.
				while (resultSet.next()){
					// DNC Table Insert Statement
					String insertSQL = "INSERT INTO [OCS].[dbo].[tblDNC_KOC] (record_id,record_type,record_status,chain_id,chain_n,contact_info,Customer_Id,Expire_Date) VALUES (?,?,?,?,?,?,?,?)";
					PreparedStatement statement2 = connection.prepareStatement(insertSQL);
					statement2.setString(1, resultSet.getString(1));
					statement2.setString(2, resultSet.getString(2));
					statement2.setString(3, resultSet.getString(3));
					statement2.setString(4, resultSet.getString(4));
					statement2.setString(5, resultSet.getString(5));
					statement2.setString(6, resultSet.getString(6));
					statement2.setString(7, resultSet.getString(7));
					statement2.setTimestamp(8,resultSet.getTimestamp(8));
					statement2.addBatch();
					statement2.executeUpdate();
					backendOutput.put("backendOutput", "{\"retCode\":\"0\",\"StatusDesc\":\"Success\"}");
					log_str = "{\"retCode\":\"0\",\"StatusDesc\":\"Success\"}";
				}
				connection.close();
			}
			// No row was copied.
			if(log_str == null) {
				backendOutput.put("backendOutput",  "{\"retCode\":\"1\"}");
				log_str = "{\"retCode\":\"1\",\"StatusDesc\":\"No Records Found\"}";
			}
		}catch (Exception e) {
			// Any failure from the lookup through the copies lands here; the message is quoted so
			// the log text stays valid JSON, and a null message becomes the text "null".
			logger.error("Got exception - "+e.toString());
			try{
				backendOutput.put("backendOutput",  "{\"retCode\":\"-1\"}");
				log_str = "{\"retCode\":\"-1\",\"returnMessage\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}";
			}catch(JSONException jsonEx) {}
		}finally{
			try{
				if (resultSet != null) resultSet.close();
				if (connection != null) connection.close();
				// log_str is added only after both closes succeed; an SQLException from a close
				// skips it and prints the stack trace instead.
				backendOutput.put("log_str",log_str);
			}catch(JSONException jsonEx) {}catch(SQLException sqlEx) {
				sqlEx.printStackTrace();
			}			
		}		
		return backendOutput;		
	}
}
