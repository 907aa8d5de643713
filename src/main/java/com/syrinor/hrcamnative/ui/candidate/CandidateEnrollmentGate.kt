/*
 * Decides whether candidate enrollment is enabled on this terminal and, if not, which helper text
 * explains why. evaluate first rejects a terminal connected to another site, then maps the
 * enrollment status. Only an approved terminal with a matching site and a non-blank connection id
 * is enabled, and every disabled result carries a helper message.
 */
package com.syrinor.hrcamnative.ui.candidate

import com.syrinor.hrcamnative.data.TerminalEnrollmentSnapshot
import com.syrinor.hrcamnative.data.TerminalEnrollmentStatus

internal object CandidateEnrollmentGate {
    fun evaluate(
        enrollment: TerminalEnrollmentSnapshot,
        currentSiteId: Int,
    ): CandidateEnrollmentGateState {
        // A blank connection id skips this check, so a site mismatch with no connection falls
        // through to its status-specific message.
        if (enrollment.siteId != currentSiteId && enrollment.connectionId.isNotBlank()) {
            return CandidateEnrollmentGateState(
                enabled = false,
                helper = "Терминал не подключён к этому объекту",
            )
        }
        return when (enrollment.status) {
            TerminalEnrollmentStatus.APPROVED -> {
                // Past the first check either the sites match or the id is blank, so a blank id
                // alone disables: siteId 5, current 5, blank id gives disabled with a helper.
                val connected = enrollment.siteId == currentSiteId && enrollment.connectionId.isNotBlank()
                CandidateEnrollmentGateState(
                    enabled = connected,
                    helper = if (connected) null else "Терминал не подключён к CRM",
                )
            }
            TerminalEnrollmentStatus.PENDING -> CandidateEnrollmentGateState(
                enabled = false,
                helper = "Ожидается подтверждение терминала в CRM",
            )
            TerminalEnrollmentStatus.REJECTED -> CandidateEnrollmentGateState(
                enabled = false,
                helper = "Подключение терминала отклонено",
            )
            TerminalEnrollmentStatus.REVOKED -> CandidateEnrollmentGateState(
                enabled = false,
                helper = "Доступ терминала отключён в CRM",
            )
            TerminalEnrollmentStatus.ERROR -> CandidateEnrollmentGateState(
                enabled = false,
                helper = "Не удалось проверить подключение терминала",
            )
            TerminalEnrollmentStatus.UNREGISTERED -> CandidateEnrollmentGateState(
                enabled = false,
                helper = "Терминал не подключён к CRM",
            )
        }
    }
}
