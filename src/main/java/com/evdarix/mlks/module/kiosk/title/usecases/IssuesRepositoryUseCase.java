package com.evdarix.mlks.module.kiosk.title.usecases;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.mlks.repository.IssuesRepository;

/**
 * A title-screen use case answered by the issues repository; the result goes to mCallback.
 */
public abstract class IssuesRepositoryUseCase<Q extends UseCase.RequestValues, R extends UseCase.ResponseValues>
{
    protected final IssuesRepository mIssuesRepository;

    @Nullable
    public UseCase.Callback<R> mCallback;

    public IssuesRepositoryUseCase(@NonNull IssuesRepository repository)
    {
        this.mIssuesRepository = repository;
    }

    public abstract void execute(@Nullable Q values);

    public abstract void dispose();
}
