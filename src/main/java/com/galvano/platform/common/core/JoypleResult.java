/*
 * Carries the outcome of an API call: a status of API_SUCCESS or API_FAILED, optional content, and
 * an error code and message. The constructor is private, so instances come only from Builder. The
 * static factories build the usual success and failure forms.
 */
package com.galvano.platform.common.core;

public class JoypleResult<T> {
    public static final int API_SUCCESS = 1;
    public static final int API_FAILED = 0;

    private int mStatus;
    private T mContent;
    private int mErrorCode;
    private String mErrorMessage;

    private JoypleResult(Builder<T> builder) {
        mStatus = builder.mStatus;
        mContent = builder.mContent;
        mErrorCode = builder.mErrorCode;
        mErrorMessage = builder.mErrorMessage;
    }

    static public <T> JoypleResult<T> GetFailResult(int errorCode, String errorMsg) {

        return new JoypleResult.Builder<T>()
                .status(JoypleResult.API_FAILED)
                .error(errorCode, errorMsg)
                .build();
    }

    /**
     * Carries a failure across to another content type. Example: a JoypleResult<String> with error
     * 500 and "timeout" becomes a JoypleResult<Integer> with the same code and message and null
     * content. The source's status is not checked.
     */
    static public <V,T> JoypleResult<T> GetFailResult( JoypleResult<V> result) {

        return new JoypleResult.Builder<T>()
                .status(JoypleResult.API_FAILED)
                .error(result.getErrorCode(), result.getErrorMessage())
                .build();
    }

    /**
     * Content and message are null, and the error code is 0.
     */
    static public JoypleResult<Void> GetSuccessResult() {

        return new JoypleResult.Builder<Void>()
                .status(JoypleResult.API_SUCCESS)
                .build();
    }

    static public <T> JoypleResult<T> GetSuccessResult(T content) {

        return new JoypleResult.Builder<T>()
                .status(JoypleResult.API_SUCCESS)
                .content(content)
                .build();
    }
    public T getContent() {
        return mContent;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Any status other than 1 counts as failure, including values that match neither constant.
     */
    public boolean isSuccess() {
        return mStatus == API_SUCCESS;
    }

    /**
     * The content line appears only when content is non-null; a null message prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ JoypleResult Info ]\n");
        sb.append("status : ").append(mStatus).append("\n");
        sb.append("ErrorCode : ").append(mErrorCode).append("\n");
        sb.append("ErrorMsg : ").append(mErrorMessage).append("\n");

        if (mContent != null) {
            sb.append("content : ").append(mContent.toString());
        }
        return sb.toString();
    }

    /**
     * Unset fields keep Java defaults. status 0 equals API_FAILED, so a builder that never calls
     * status() builds a failure with error code 0 and a null message.
     */
    static public class Builder<T> {
        private T mContent;
        private int mStatus;
        private int mErrorCode;
        private String mErrorMessage;

        public JoypleResult<T> build() {

            return new JoypleResult<T>(this);
        }

        public Builder<T> content(T content) {
            this.mContent = content;
            return this;
        }

        public Builder<T> error(int errorCode, String errorMessage) {
            this.mErrorCode = errorCode;
            this.mErrorMessage = errorMessage;
            return this;
        }

        public Builder<T> status(int status) {
            this.mStatus = status;
            return this;
        }
    }


}
