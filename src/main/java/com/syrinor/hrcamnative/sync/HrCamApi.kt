/*
 * Declares the Retrofit calls the terminal makes to the server. Every method takes its full
 * address through @Url, so the client's base URL does not fix the endpoint paths. The GET calls
 * return parsed DTOs and throw on non-success HTTP status. The POST calls return a Response, so
 * callers must check the status code themselves.
 */
package com.syrinor.hrcamnative.sync

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface HrCamApi {
    @GET
    suspend fun ping(@Url url: String): PingDto

    @GET
    suspend fun getEmployees(@Url url: String): List<EmployeeDto>

    @GET
    suspend fun getQrPublicKeys(@Url url: String): QrPublicKeysDto

    @GET
    suspend fun getChanges(@Url url: String): ChangeSetDto

    @POST
    suspend fun postTerminalEnrollment(
        @Url url: String,
        @Body payload: TerminalEnrollmentRequestDto,
    ): Response<TerminalEnrollmentDto>

    /**
     * Both signed calls take the connection id, timestamp, nonce and signature as headers that the
     * caller supplies. The body is a prebuilt RequestBody, so the caller controls the exact bytes
     * that are sent.
     */
    @POST
    suspend fun postTerminalEnrollmentStatus(
        @Url url: String,
        @Header("X-SKUD-Connection") connectionId: String,
        @Header("X-SKUD-Timestamp") timestamp: String,
        @Header("X-SKUD-Nonce") nonce: String,
        @Header("X-SKUD-Signature") signature: String,
        @Body payload: RequestBody,
    ): Response<TerminalEnrollmentDto>

    /**
     * Sent as a multipart form: each metadata value is its own named text part, next to the photo
     * part.
     */
    @Multipart
    @POST
    suspend fun postCandidatePhoto(
        @Url url: String,
        @Header("X-SKUD-Connection") connectionId: String,
        @Header("X-SKUD-Timestamp") timestamp: String,
        @Header("X-SKUD-Nonce") nonce: String,
        @Header("X-SKUD-Signature") signature: String,
        @Part("submissionId") submissionId: RequestBody,
        @Part("employeeId") employeeId: RequestBody,
        @Part("siteId") siteId: RequestBody,
        @Part("capturedAt") capturedAt: RequestBody,
        @Part photo: MultipartBody.Part,
    ): Response<CandidatePhotoUploadDto>

    @POST
    suspend fun postEvent(
        @Url url: String,
        @Body payload: AccessEventDto,
    ): Response<Unit>
}
