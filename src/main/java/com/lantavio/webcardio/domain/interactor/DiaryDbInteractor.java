package com.lantavio.webcardio.domain.interactor;

/**
 * Local store of the patient diary. The operations are the SqLiteInteractor ones of its
 * implementation.
 */
public interface DiaryDbInteractor {
}
