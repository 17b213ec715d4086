package com.evdarix.mlks.module.kiosk.title.usecases;

/**
 * A use case of the title screen: request and response payloads, and the callback told of the result.
 */
public interface UseCase
{
    interface RequestValues
    {
    }

    interface ResponseValues
    {
    }

    interface Callback<R extends ResponseValues>
    {
        void onSuccess(R response);

        void onFailure();
    }
}
