/*
 * Empty marker interface with no methods; AuthMapper, FileUploadMapper, ProcedureCompleteMapper
 * and RegDeviceMapper extend it.
 */
package com.lantavio.webcardion.network.api.retrofit.mapper;

public interface ResponseMapper {
}
