/*
 * Clears the view model's cached employees, descriptors and enrollment work for a new config, then
 * mirrors two site-scoped flows into it until cancelled. Employee updates drop an active job whose
 * photo no longer matches, then reschedule enrollment. Descriptor updates are filtered, sorted and
 * published only when they change.
 */
package com.syrinor.hrcamnative.ui.scan

import com.syrinor.hrcamnative.data.AppConfig
import com.syrinor.hrcamnative.faceapi.FaceApiDescriptorPolicy
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class ConfigChangeHandler(
    private val model: FaceApiScanViewModel,
) {
    /**
     * Does not return while either flow is collecting, so cancelling the caller is what stops both
     * mirrors.
     */
    suspend operator fun invoke(config: AppConfig) {
        // reset local mirror state first
        model.currentConfig = config
        model.currentEmployees = emptyList()
        model.currentDescriptors = emptyList()
        model.activeEnrollmentJob = null
        model.enrollmentLoadJob?.cancel()
        model.enrollmentLoadJob = null
        model.enrollmentScheduler.cancel()

        // coroutineScope binds both launches to this call, so a failure in one collector cancels
        // the other and is rethrown here.
        coroutineScope {
            launch {
                model.runtime.observeEmployees(config.siteId).collect { employees ->
                    model.currentEmployees = employees

                    // check if the active job is still valid
                    val activeJob = model.activeEnrollmentJob
                    if (activeJob != null) {
                        val isStillValid =
                            employees.any {
                                // For example, a job built from photo version 3 is dropped once
                                // the employee shows version 4 or leaves the list.
                                it.id == activeJob.employeeId && it.photoVersion == activeJob.sourceVersion
                            }
                        if (!isStillValid) {
                            model.activeEnrollmentJob = null
                            model.enrollmentScheduler.cancel()
                        }
                    }

                    model.scheduleEnrollmentIfNeeded()
                }
            }

            launch {
                model.runtime
                    .observeFaceApiEnrolled(config.siteId)
                    .collect { enrolledDescriptors ->
                        val normalized =
                            enrolledDescriptors
                                .filter {
                                    // Sorting by id makes the comparison below independent of
                                    // emission order.
                                    it.first.isNotBlank() && FaceApiDescriptorPolicy.isValid(it.second)
                                }.sortedBy { it.first }

                        // An emission equal to the stored list causes no publish.
                        if (!FaceApiScanViewModel.sameDescriptors(model.currentDescriptors, normalized)) {
                            model.currentDescriptors = normalized

                            // only publish when models ready
                            if (model.modelsReady) {
                                // Descriptors are still stored while models load, just not
                                // published yet.
                                model.publishSession()
                            }
                        }
                    }
            }
        }
    }
}
