/*
 * Carries one coupon server logon exchange without session fields; LogonServiceModelDAO wraps it.
 * The caller sets terminalAccountId and partnerCode, the only fields with setters, and the reply
 * fills the rest, which have getters only.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import annotation.RequestField;
import annotation.ResponseField;

/**
 * Coupon server logon: the merchant account and partner go out; the campaign's question and answer
 * type, and its default ones, come back.
 */
public class LogonModelDAO {

	/**
	 * Request side: set both before the call, since nothing in this class supplies them.
	 */
	@RequestField
	private String terminalAccountId;

	@RequestField
	private String partnerCode;

	@ResponseField
	private String question;

	@ResponseField
	private String questionCode;

	@ResponseField
	private String answerType;

	/**
	 * The default trio mirrors question, questionCode and answerType; this class keeps both sets
	 * and chooses neither.
	 */
	@ResponseField
	private String defaultQuestion;

	@ResponseField
	private String defaultQuestionCode;

	@ResponseField
	private String defaultAnswerType;

	/**
	 * Boxed, so it reads null rather than false until the reply sets it; unboxing getHasCampaign
	 * on null throws.
	 */
	@ResponseField
	private Boolean hasCampaign;

	public String getQuestion() {
		return question;
	}

	public String getQuestionCode() {
		return questionCode;
	}

	public String getAnswerType() {
		return answerType;
	}

	public String getDefaultQuestion() {
		return defaultQuestion;
	}

	public String getDefaultQuestionCode() {
		return defaultQuestionCode;
	}

	public String getDefaultAnswerType() {
		return defaultAnswerType;
	}

	public Boolean getHasCampaign() {
		return hasCampaign;
	}

	public String getTerminalAccountId() {
		return terminalAccountId;
	}

	public String getPartnerCode() {
		return partnerCode;
	}

	public void setTerminalAccountId(String terminalAccountId) {
		this.terminalAccountId = terminalAccountId;
	}

	public void setPartnerCode(String partnerCode) {
		this.partnerCode = partnerCode;
	}
}
