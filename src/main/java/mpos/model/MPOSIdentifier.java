/*
 * Maps each identifier constant to a fixed integer code, stored in code and returned by getCode.
 * Codes start at 0 but have gaps: 11, 31 to 33 and 35 have no constant. So a code can't be taken
 * from ordinal(). For example, the twelfth constant has ordinal 11 but code 12, and the last one
 * has ordinal 31 but code 36.
 */
package mpos.model;

public enum MPOSIdentifier {
   MPOSIdentifierDefault(0),
   MPOSIdentifierCIMB(1),
   MPOSIdentifierCIMBNiaga(2),
   MPOSIdentifierHLB(3),
   MPOSIdentifierMBB(4),
   MPOSIdentifierKGI(5),
   MPOSIdentifierFasspay(6),
   MPOSIdentifierValbeno(7),
   MPOSIdentifierMaxis(8),
   MPOSIdentifierDigio(9),
   MPOSIdentifierAmbank(10),
   MPOSIdentifierGMO(12),
   MPOSIdentifierAeonDigio(13),
   MPOSIdentifierAeonMY(14),
   MPOSIdentifierZebra(15),
   MPOSIdentifierTyro(16),
   MPOSIdentifierAlliance(17),
   MPOSIdentifierRazer(18),
   MPOSIdentifierCBA(19),
   MPOSIdentifierGPTW(20),
   MPOSIdentifierRHB(21),
   MPOSIdentifierCUBC(22),
   MPOSIdentifierOCBC(23),
   MPOSIdentifierARB(24),
   MPOSIdentifierTPB(25),
   MPOSIdentifierPayMaya(26),
   MPOSIdentifierNTTD(27),
   MPOSIdentifierBankIslam(28),
   MPOSIdentifierLiveGroup(29),
   MPOSIdentifierAeonBayar(30),
   MPOSIdentifierFassBayar(34),
   MPOSIdentifierBaiduri(36);

   public int code;

   MPOSIdentifier(int code) {
      this.code = code;
   }

   public int getCode() {
      return this.code;
   }
}
