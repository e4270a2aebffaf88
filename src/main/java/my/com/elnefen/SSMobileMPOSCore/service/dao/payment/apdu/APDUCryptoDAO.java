/*
 * Holds two crypto strings and an application identifier as plain stored state with no logic. The
 * field named RQ carries the ResponseField tag, the one named RS carries RequestField, and aid has
 * no tag.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.payment.apdu;

import annotation.RequestField;
import annotation.ResponseField;

public class APDUCryptoDAO {

		@ResponseField
		private String 	APDURQCryptoString;
		
		@RequestField
		private String	APDURSCryptoString;
		
		private String  aid;		
		
		public APDUCryptoDAO() {
			super();
		}

		public String getAPDURQCryptoString() {
			return APDURQCryptoString;
		}

		public String getAPDURSCryptoString() {
			return APDURSCryptoString;
		}

		public String getAid() {
			return aid;
		}

		public void setAPDURQCryptoString(String apdURQCryptoString) {
			APDURQCryptoString 	= apdURQCryptoString;
		}

		public void setAPDURSCryptoString(String apdURSCryptoString) {
			APDURSCryptoString 	= apdURSCryptoString;
		}

		public void setAid(String value) {
			aid 				= value;
		}

}
