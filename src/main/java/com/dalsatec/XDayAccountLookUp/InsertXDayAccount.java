/*
 * Writes one payment transaction row, built from a JSON request, into the transaction table and
 * reports success or failure. callBackend fills eleven of the thirteen columns from request fields
 * and gives the two date columns the time of the call. It returns backendOutput with retCode 0 on
 * success, or retCode -1 with the exception message on failure, and puts the same result text
 * under log_str. main only runs a sample request and prints the output.
 */
package com.dalsatec.XDayAccountLookUp;

import com.dalsatec.backend.DalsatecBackendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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

public class  InsertXDayAccount implements DalsatecBackendProxy 
{
	private static Logger logger = LogManager.getLogger("Backend");

	/**
	 * Builds a sample request and prints the response; callBackend catches its own errors, so this
	 * catch sees only failures while building the request.
	 */
	public static void main(String[] args) 
	{
		InsertXDayAccount proxyObj = new InsertXDayAccount();
		try{
	    JSONObject input = new JSONObject();
	    input.put("Reference_Number","83400");
	    input.put("Conn_Id","03090308e9eybff7");
	    input.put("Campaign","SIT_CMP_SA_KCC_IVR");
	    input.put("Account_Type","BANKCARD CREDIT CARD");
	    input.put("Account_Number","4616081106805129");
	    input.put("Disposition_Id","41");
	    input.put("Transaction_Amount","12.05");
	    input.put("ANI","5550100001");    
	    input.put("Transaction_date","2021-01-05 13:20:05");
	    input.put("DNIS","50222");
	    input.put("App_Call_Id","032E11FB-101432B7");
	    input.put("PayX_Confirmation_Number","2345678");
	    input.put("key","XDAY-GENSQL-DEV");
	    input.put("connectionURL","jdbc:sqlserver://db-server.example:5533;databaseName=XDay;user=<DB_USER>;password=<DB_PASSWORD>;");
		JSONObject output = proxyObj.callBackend(input);
		    
		System.out.println("Output :: "+output);
		    
	}
	catch(Exception e){
			System.out.println("Got exception - "+e.getMessage());
	}

	}

	@Override
	public JSONObject callBackend(JSONObject input) {
		Connection connection = null;
		JSONObject backendOutput = new JSONObject();
		String log_str = null;
		//Adding date to get the current date
		DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calobjnew = Calendar.getInstance();
		// A single time stamp in yyyy-MM-dd HH:mm:ss form is taken once per call, so
		// Disposition_Date and Transaction_date always receive identical values.
		String CurrentDate = dtf.format(calobjnew.getTime());
		try {
			
			Context ctx = new InitialContext();
			// The DataSource is chosen by the request's key under java:comp/env; each getString
			// below throws JSONException if its field is missing, before anything is written, and
			// the catch then returns retCode -1.
			DataSource ds = (DataSource) ctx.lookup("java:comp/env/"+input.getString("key"));
			connection = ds.getConnection();
			String INSERTSQL = "INSERT INTO [XDay].[dbo].[tblXDay_Transaction] (Reference_Number,Conn_Id,Campaign,Account_Type,Account_Number,Disposition_Id,Disposition_Date,Transaction_date,Transaction_Amount,ANI,DNIS,App_Call_Id,PayX_Confirmation_Number) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement statement = connection.prepareStatement(INSERTSQL);
			statement.setString(1, input.getString("Reference_Number"));
			statement.setString(2, input.getString("Conn_Id"));
			statement.setString(3, input.getString("Campaign"));
			statement.setString(4, input.getString("Account_Type"));
			statement.setString(5, input.getString("Account_Number"));
			statement.setString(6, input.getString("Disposition_Id"));
			statement.setString(7, CurrentDate);
			statement.setString(8, CurrentDate);
			// The amount is bound as text exactly as sent, for example "12.05", with no conversion
			// here.
			statement.setString(9, input.getString("Transaction_Amount"));
			statement.setString(10, input.getString("ANI"));
			statement.setString(11, input.getString("DNIS"));
			statement.setString(12, input.getString("App_Call_Id"));
			statement.setString(13, input.getString("PayX_Confirmation_Number"));
			
			  
		  statement.addBatch();
		  statement.executeUpdate();
		  
		  // Success is recorded only once executeUpdate has returned without throwing, so a failed
		  // insert never reports retCode 0.
		  backendOutput.put("backendOutput",  "{\"retCode\":\"0\",\"StatusDesc\":\"Success\"}"); 
		  log_str = "{\"retCode\":\"0\",\"StatusDesc\":\"Success\"}";
		  
		}catch (Exception e) {
			logger.error("Got exception - "+e.toString());
			try{
				// The failure response itself carries the quoted exception message, so callers can
				// see why the insert failed; a null message appears as "null".
				backendOutput.put("backendOutput",  "{\"retCode\":\"-1\",\"returnMessage\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}");
				log_str = "{\"retCode\":\"-1\",\"returnMessage\":"+JSONObject.quote(String.valueOf(e.getMessage()))+"}";
			}catch(JSONException jsonEx) {}
		}finally{
			try{
				if (connection != null) connection.close();
				// If closing the connection throws SQLException, log_str is never added and the
				// stack trace is printed instead.
				backendOutput.put("log_str",log_str);
			}catch(JSONException jsonEx) {}catch(SQLException sqlEx) {
				sqlEx.printStackTrace();
			}			
		}		
		return backendOutput;		
	}
}
