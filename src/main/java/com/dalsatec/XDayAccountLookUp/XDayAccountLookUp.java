/*
 * Looks up an account in the XDay table through a JNDI DataSource and returns it as JSON, using a
 * column and a value chosen by the caller. callBackend reads key, RequestParameter and
 * ReferenceNumber from the input. From the current date it works out a promise-to-pay date and the
 * next working day. It then copies each matching row's columns by position into a record and adds
 * the dates and the business-unit flags. The record is wrapped with retCode 0 as a JSON string
 * under backendOutput; no match gives retCode 1, any exception gives -1, and log_str carries the
 * same result with more detail. ConvertCurrency reformats the amount columns, and main runs one
 * sample lookup.
 */
package com.dalsatec.XDayAccountLookUp;

import com.dalsatec.backend.DalsatecBackendProxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class XDayAccountLookUp implements DalsatecBackendProxy{
	/**
	 * One logger named Backend serves every instance; callBackend logs the computed dates at info
	 * level and any exception at error level.
	 */
	private static Logger logger = LogManager.getLogger("Backend");
	
	/**
	 * Runs one lookup by the REFERENCENUMBER column and prints only log_str, which holds either
	 * the full record or the error text; it works only where the JNDI name under key is bound.
	 */
	public static void main(String[] args) {
		
		try{
		JSONObject input = new JSONObject();
		input.put("RequestParameter","REFERENCENUMBER");
		input.put("ReferenceNumber","66725");
		input.put("key","XDAY-GENSQL-DEV"); 
		input.put("connectionURL", "jdbc:sqlserver://xday-db.example:5533;databaseName=XDay;user=<DB_USER>;password=<DB_PASSWORD>;");
		
		JSONObject output = new XDayAccountLookUp().callBackend(input);
		System.out.println("The Log String is "+output.getString("log_str"));
		}
		catch(Exception e){
		System.out.println("Got exception - "+e.getMessage());
		}																																			
	}
	
	/**
	 * A missing input key makes getString throw a JSONException, which the catch below turns into
	 * retCode -1; the result always has backendOutput, and log_str is added in the finally block.
	 */
	public JSONObject callBackend(JSONObject input){
				 			
		ResultSet resultSet = null; 
		JSONObject XDayResponse = new JSONObject();
		int noOfRecord=0;
		DecimalFormat df = new DecimalFormat("#.##");
		String log_str = null;
		Connection connection = null;
		try{
			// The key value picks the DataSource by its JNDI name under java:comp/env/.
			Context ctx = new InitialContext();
			DataSource ds = (DataSource)ctx
	                .lookup("java:comp/env/"+input.getString("key"));
	       
		 connection = ds.getConnection();
		 String requestParameter = input.getString("RequestParameter");
		 // the column name is placed into the SQL text, so only plain identifiers are accepted
		 if(!requestParameter.matches("[A-Za-z0-9_]+")){
			 // This is caught below like any other exception, so a bad column name returns retCode
			 // -1 with this message in log_str.
			 throw new IllegalArgumentException("Invalid request parameter");
		 }
		 // Only the value is bound as a parameter. Because of SELECT *, the columns below are read
		 // by position, so the table's column order decides which field each index fills.
		 String selectSQL="SELECT * FROM [XDay].[dbo].[tblXDay] where "+requestParameter+"= (?)";
		 PreparedStatement statement = connection.prepareStatement(selectSQL);
		 statement.setString(1, input.getString("ReferenceNumber"));
		 resultSet = statement.executeQuery();
		 
		 // The patterns give a slashed two-digit year, a slashed four-digit year, six digits with
		 // no separators, and year-month-day with dashes.
		 DateFormat dateformat1 = new SimpleDateFormat("MM/dd/yy");
		 DateFormat dateformat2 = new SimpleDateFormat("MM/dd/yyyy");
		 DateFormat dateformat3 = new SimpleDateFormat("MMddyy");
		 DateFormat dateformat4 = new SimpleDateFormat("yyyy-MM-dd");
		 
         // All three calendars start at the current moment in the default time zone; only
         // promiseToPayDate and nextWorkingDate are moved.
         Calendar promiseToPayDate = Calendar.getInstance();
         Calendar nextWorkingDate = Calendar.getInstance();
         Calendar today = Calendar.getInstance();
		 
         
         // Indexed by DAY_OF_WEEK minus one, since Calendar numbers Sunday 1 through Saturday 7;
         // the == tests hold because both sides are the same interned string literals.
         String days[] = {
                 "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
             };
		 
             // move six days ahead, stepping one extra day when landing on a weekend day
             for(int x=0; x<6;x++){
             // Traced from Monday: Tue, Wed, Thu, Fri, then Sat bumped to Sun, then Mon, ending
             // the next Monday; any weekday start ends on the same weekday a week later.
             promiseToPayDate.add(Calendar.DATE, 1);
             if(days[promiseToPayDate.get(Calendar.DAY_OF_WEEK)-1] == "Saturday" || days[promiseToPayDate.get(Calendar.DAY_OF_WEEK)-1] == "Sunday")
             {
                 promiseToPayDate.add(Calendar.DATE, 1);
             }
             }
             // a sixth step that ends on a weekend day moves on to Monday
             while(days[promiseToPayDate.get(Calendar.DAY_OF_WEEK)-1] == "Saturday" || days[promiseToPayDate.get(Calendar.DAY_OF_WEEK)-1] == "Sunday")
             {
                 // From Saturday the loop ends on a Sunday and this gives Monday nine days later;
                 // from Sunday it gives Monday eight days later.
                 promiseToPayDate.add(Calendar.DATE, 1);
             }
             
             // Tomorrow, moved on until it is a weekday, e.g. Tuesday gives Wednesday and Friday gives Monday.
             nextWorkingDate.add(Calendar.DATE, 1);
             
             while(days[nextWorkingDate.get(Calendar.DAY_OF_WEEK)-1] == "Saturday" || days[nextWorkingDate.get(Calendar.DAY_OF_WEEK)-1] == "Sunday")
             {
                 nextWorkingDate.add(Calendar.DATE, 1);
             }
             
             
             // NextWorkingDay uses the same two-digit-year slash form as DatePromiseToPay.
             String MMddyyNextWorkingDate = dateformat1.format(nextWorkingDate.getTime());
             logger.info("NextworkingDay::" + MMddyyNextWorkingDate);
             
          // The dates are formatted once before the rows are read, so every record from one call
          // carries the same date fields.
          String MMddYY= dateformat1.format(promiseToPayDate.getTime());
          String PPDate = dateformat3.format(promiseToPayDate.getTime());
          String MMddYYYY= dateformat2.format(promiseToPayDate.getTime());
          String DateinFormat = dateformat4.format(promiseToPayDate.getTime());
          // CurrentDay is a plain day name such as Friday; it is upper-cased for the log only.
          String CurrentDay = days[today.get(Calendar.DAY_OF_WEEK)-1];
          String CurrentDate = dateformat3.format(today.getTime());
          String CurrentDateInFormat= dateformat1.format(today.getTime());
                 
             logger.info(MMddYY + " and " + MMddYYYY + " and " + PPDate + "and" + DateinFormat);
             logger.info("Current day = "+ CurrentDay.toUpperCase());
             logger.info("Current Date = "+ CurrentDate);
      
         if(resultSet != null) {
                while(resultSet.next()) {
                       
                	   // Each row gets its own record. With several matches the last row is returned, and
                	   // backendOutput is rewritten on each pass.
                	   JSONObject record = new JSONObject();
                	   // Each record gets the running count, so the returned last record's
                	   // noOfRecord equals the total number of matches.
                	   noOfRecord++;
                       
                       // Columns 1 to 4 are trimmed without a null check, so a null in any of them
                       // throws and the call returns retCode -1.
                       record.put("REFERENCENUMBER", resultSet.getString(1).trim());
                       record.put("REFERENCE_NUMBER", resultSet.getString(2).trim());
                       record.put("ACCOUNT_TYPE", resultSet.getString(3).trim());
                       record.put("ACCOUNT_NUMBER", resultSet.getString(4).trim());
                        if(resultSet.getString(5)!=null){
                       record.put("PRIMARY_HOME_PHONE", resultSet.getString(5).trim());}
                        if(resultSet.getString(6)!=null){
                       record.put("PRIMARY_BUS_PHONE", resultSet.getString(6).trim());}
                        if(resultSet.getString(7)!=null){
                       record.put("CO_HOME_PHONE", resultSet.getString(7).trim());}
                        if(resultSet.getString(8)!=null){
                       record.put("CO_BUS_PHONE",  resultSet.getString(8).trim());}  
                        if(resultSet.getString(9)!=null){
                       record.put("CELL_PHONE", resultSet.getString(9).trim());}
                        if(resultSet.getString(10)!=null){
                       record.put("ALT_PHONE", resultSet.getString(10).trim());}
                        if(resultSet.getString(11)!=null){
                       record.put("PRIMARY_NAME",  resultSet.getString(11).trim());}
                        if(resultSet.getString(12)!=null){
                       record.put("PRIMARY_CIF_STATIC_KEY", resultSet.getString(12).trim());}
                        if(resultSet.getString(13)!=null){
                       record.put("PRIMARY_TAX_ID", resultSet.getString(13).trim());}
                        if(resultSet.getString(14)!=null){
                       record.put("PRIMARY_ADDRESS1",  resultSet.getString(14).trim());}
                        if(resultSet.getString(15)!=null){
                       record.put("PRIMARY_ADDRESS2", resultSet.getString(15).trim());}
                        if(resultSet.getString(16)!=null){
                       record.put("PRIMARY_CITY",  resultSet.getString(16).trim());}
                        if(resultSet.getString(17)!=null){
                       record.put("PRIMARY_ZIPCODE", resultSet.getString(17).trim());}
                        if(resultSet.getString(18)!=null){
                       record.put("PRIMARY_STATE", resultSet.getString(18).trim());}
                        if(resultSet.getString(19)!=null){
                       record.put("CO_BORROWER_NAME",  resultSet.getString(19).trim());}
                        if(resultSet.getString(20)!=null){
                       record.put("SECONDARY_CIF_STATIC_KEY", resultSet.getString(20).trim());}
                        if(resultSet.getString(21)!=null){
                       record.put("SECONDARY_TAX_ID", resultSet.getString(21).trim());}
                        if(resultSet.getString(22)!=null){
                       record.put("CO_ADDRESS1",  resultSet.getString(22).trim());}
                        if(resultSet.getString(23)!=null){
                       record.put("CO_CITY",  resultSet.getString(23).trim());}
                        if(resultSet.getString(24)!=null){
                       record.put("CO_ZIPCODE",  resultSet.getString(24).trim());}
                        if(resultSet.getString(25)!=null){
                       record.put("CO_STATE", resultSet.getString(25).trim());}
                        if(resultSet.getString(26)!=null){
                        // APPL and the past-due counts in columns 34 to 37 are stored untrimmed,
                        // unlike the other text columns.
                        record.put("APPL", resultSet.getString(26));} 
                          if(resultSet.getString(27)!=null){
                         record.put("COLLATERAL_DESCRIPTION",  resultSet.getString(27).trim());}
                        if(resultSet.getString(28)!=null){
                        // Amounts go through ConvertCurrency, so 12345 is stored as 123.45; only
                        // TOTAL_AMOUNT_DUE is trimmed afterwards.
                        record.put("CURRENT_BALANCE", ConvertCurrency(resultSet.getString(28)));}
                        if(resultSet.getString(29)!=null){
                        record.put("AMOUNT_PAST_DUE", ConvertCurrency(resultSet.getString(29)));}
                        if(resultSet.getString(30)!=null){
                        record.put("TOTAL_AMOUNT_DUE",  ConvertCurrency(resultSet.getString(30)).trim());} 
                        if(resultSet.getString(31)!=null){
                        record.put("FIELD_AGENT_CODE",  resultSet.getString(31).trim());}
                        if(resultSet.getString(32)!=null){
                        record.put("LAST_PAID_AMOUNT",  ConvertCurrency(resultSet.getString(32)));}
                        if(resultSet.getString(33)!=null){
                        record.put("LAST_PAID_DATE", resultSet.getString(33).trim());}
                        if(resultSet.getString(34)!=null){
                        record.put("NUMBER_PAST_DUE_91UP",  resultSet.getString(34));}
                        if(resultSet.getString(35)!=null){
                        record.put("NUMBER_PAST_DUE_30",  resultSet.getString(35));}
                        if(resultSet.getString(36)!=null){
                        record.put("NUMBER_PAST_DUE_60",  resultSet.getString(36));}
                        if(resultSet.getString(37)!=null){
                        record.put("NUMBER_PAST_DUE_90", resultSet.getString(37));}
                        if(resultSet.getString(38)!=null){
                        record.put("PAST_DUE_DATE",  resultSet.getString(38).trim());}
                        if(resultSet.getString(39)!=null){
                        // Leading zeros go but a lone zero stays, so 007 gives 7 and 000 gives 0,
                        // because the lookahead stops the match before the last character.
                        record.put("PAST_DUE_DAYS", resultSet.getString(39).trim().replaceAll("^0+(?!$)", ""));}
                        if(resultSet.getString(40)!=null){
                        record.put("NEXT_PAYMENT_AMT",  ConvertCurrency(resultSet.getString(40)));}
                        if(resultSet.getString(51)!=null){
                        // Characters 2 to 3, then 4 onward trimmed, then 0 to 1 are joined by
                        // slashes, so ABCDEF becomes CD/EF/AB; a value shorter than four
                        // characters throws and gives retCode -1.
                        record.put("NEXT_PAYMENT_DUE_DATE",  resultSet.getString(51).substring(2, 4).concat("/").concat(resultSet.getString(51).substring(4).trim()).concat("/").concat(resultSet.getString(51).substring(0, 2).trim()));}
                        if(resultSet.getString(52)!=null){
                        // The column is read as a float and printed with at most two decimals and
                        // no trailing zeros, so 12.5 gives 12.5 and 3.0 gives 3.
                        record.put("LATE_CHARGES",  df.format(resultSet.getFloat(52)));}
                        if(resultSet.getString(53)!=null){
                        record.put("Primary_TIN", resultSet.getString(53).trim());}
                        if(resultSet.getString(54)!=null){
                        record.put("Secondary_TIN",  resultSet.getString(54).trim());}
                        if(resultSet.getString(55)!=null){
                        record.put("LOB",  resultSet.getString(55).trim());}
                        if(resultSet.getString(56)!=null){
                        record.put("Business_Unit", resultSet.getString(56).trim());}
                        // Indices jump from 40 to 51 and from 56 to 60; the columns in between are
                        // not copied.
                        if(resultSet.getString(60)!=null){
                        record.put("PAYOFF_BALANCE",  ConvertCurrency(resultSet.getString(60)));}
                        if(resultSet.getString(61)!=null){
                        record.put("RMS_NET_COST",  resultSet.getString(61));}
                        // These come from the dates computed before the loop, plus a fixed
                        // TransactionFee of 0.00 and the running row count.
                        record.put("DatePromiseToPayMMDDYY",MMddYYYY);
                        record.put("DatePromiseToPay", MMddYY);
                        record.put("TransactionFee", "0.00");
                        record.put("CurrentDay", CurrentDay);
                        record.put("NextWorkingDay", MMddyyNextWorkingDate);
                        record.put("noOfRecord", noOfRecord);
                        record.put("PPDate", PPDate);
                        record.put("CurrentDate", CurrentDate);
                        record.put("DateinFormat", DateinFormat);
                        record.put("CurrentDateInFormat", CurrentDateInFormat);
                        
                        // getString throws a JSONException when column 56 was null, so such a row
                        // ends the call with retCode -1.
                        String BU = record.getString("Business_Unit");
                        // Flags are only ever set to true, so a unit outside a list leaves the key
                        // absent rather than false. LP, CRE and NRE get isLoan and is360; BCARD
                        // and CCARD get is360 and isCard.
                        if(BU.equals("KCC")||BU.equals("KSF")||BU.equals("KDR")||BU.equals("LP")||BU.equals("CRE")||BU.equals("NRE") )
                        {
                            record.put("isLoan",true);
                        }	
                        if(BU.equals("NRE") || BU.equals("CRE") || BU.equals("LP") || BU.equals("BCARD") || BU.equals("CCARD"))
                        {
                            record.put("is360",true);
                        }
                        if(BU.equals("BCARD") || BU.equals("CCARD") || BU.equals("BCC") || BU.equals("BCR"))
                                {
                                    record.put("isCard",true);
                                }
                        
                 // The record is embedded as text inside a string rather than as a nested object,
                 // so callers must parse backendOutput again; log_str gets the same text.
                 XDayResponse.put("backendOutput", "{\"retCode\":\"0\",\"XDayResponse\":"+record+"}");
                 log_str="{\"retCode\":\"0\",\"XDayResponse\":"+record+"}" ;
                		  
                    }
                    
         }
         if(noOfRecord==0){
        	 // backendOutput carries only the code, while log_str adds a Zero Records Found
        	 // message.
        	 XDayResponse.put("backendOutput", "{\"retCode\":\"1\"}");
        	 log_str="{\"retCode\":\"1\",\"XDayResponse\":\"Zero Records Found\"}" ;
         }
            
      }
      catch (Exception e) {
       
          // Any failure ends here, from the JNDI lookup to a null column; backendOutput gets only
          // retCode -1 and the message goes to log_str.
          logger.error("Got exception - "+ e.toString());
          try {
        	  XDayResponse.put("backendOutput", "{\"retCode\":\"-1\"}");
        	  // String.valueOf turns a null message into the text null, and JSONObject.quote
        	  // escapes it so log_str stays valid JSON.
        	  log_str= "{\"retCode\":\"-1\",\"returnMessage\":"+ JSONObject.quote(String.valueOf(e.getMessage()))+"}" ;
          	
          } catch (JSONException e2) {
          }
    	 
   		}finally{
        // Runs on every path, so log_str is attached whether the call found rows, found none or
        // failed; the result set is closed before its connection.
        try{
             if(resultSet != null){
             resultSet.close();}
             if(connection != null){
             connection.close();}
             XDayResponse.put("log_str", log_str);
         }catch(JSONException e){
         } catch (SQLException e) {
			e.printStackTrace();
		}
      }
      return XDayResponse;	 
		
	
	}
	
	/**
	 * A value without a decimal point is read as cents: "12345" gives 123.45, and "0000500" gives
	 * 5.0 as printed by Double.toString. A value with a point is kept as text and only loses its
	 * leading zeros, e.g. "00012.50" gives "12.50".
	 */
	public String ConvertCurrency(String amount){

		
		// The no-point branch needs numeric text: Double.parseDouble accepts surrounding
		// whitespace and a sign, but other text throws NumberFormatException, which callBackend
		// turns into retCode -1.
		Double amount1 = null ;
		
   	if(amount.indexOf('.')<0){
   		  amount1 = Double.parseDouble(amount);
   		  amount1 = amount1/100;
   		  // Double.toString switches to exponent form from ten million up, so 1000000000 gives
   		  // 1.0E7.
   		  amount=amount1.toString(); 	
   		 
   	}
   	if(amount != null && amount.length()>0){
        String strPattern = "^0+(?!$)";
        // Stripping runs after the cents division, so 50 becomes 0.5 and then .5, since the zero
        // before the point is not the last character.
        amount=amount.replaceAll(strPattern, "");
   }
	  return amount;
		
	
	}
}
