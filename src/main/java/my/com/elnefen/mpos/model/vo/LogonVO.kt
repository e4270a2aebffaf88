/*
 * Extends ServiceVO with nullable logon fields: partner and terminal account ids, and a question
 * and a default question, each with a code and an answer type.
 */
package my.com.elnefen.mpos.model.vo

open class LogonVO : ServiceVO()
{
    var partnerCode: String? = null
    var terminalAccountId: String? = null

    // Question & Answer attributes
    var question: String? = null
    var questionCode: String? = null
    var answerType: String? = null
    var defaultQuestion: String? = null
    var defaultQuestionCode: String? = null
    var defaultAnswerType: String? = null

    // Has Campaign optional attribute
    var hasCampaign: Boolean? = true
}
