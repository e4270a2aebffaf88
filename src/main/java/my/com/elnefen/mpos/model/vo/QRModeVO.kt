/*
 * Serializable snapshot of a QRModeDAO, reading its id, value and preference flag once when
 * constructed.
 */
package my.com.elnefen.mpos.model.vo

import java.io.Serializable

import my.com.elnefen.SSMobileMPOSCore.service.dao.QRModeDAO

class QRModeVO(qrModeDAO: QRModeDAO) : Serializable {

    val qrModeId: String? = qrModeDAO.qrModeId

    private val qrModeValue: String? = qrModeDAO.qrModeValue

    private val isPreferred: Boolean? = qrModeDAO.isPreferred
}
