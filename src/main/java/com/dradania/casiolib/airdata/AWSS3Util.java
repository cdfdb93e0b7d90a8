package com.dradania.casiolib.airdata;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Holds lazily created singletons: a Cognito credentials provider, the S3 client built on it, and
 * the TransferUtility built on that client.
 */
public final class AWSS3Util {
    private static final String AWSS3_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    private static CognitoCachingCredentialsProvider mCredentialsProvider;
    private static AmazonS3Client mS3Client;
    private static TransferUtility mTransferUtility;

    /**
     * Constructor.
     */
    private AWSS3Util() {
    }

    /**
     * Returns the singletion provider of credentials.
     * 
     * @param context the application context
     * @return The provider of credentials
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        if (mCredentialsProvider == null) {
            // Only the application context is kept, so the cached provider never holds an
            // Activity; the region matches the one set on the S3 client below.
            mCredentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), AWSS3_POOL_ID, Regions.AP_NORTHEAST_1);
        }
        return mCredentialsProvider;
    }

    /**
     * Returns a S3 client after creating.
     * 
     * @param context the application context
     * @return a S3 client
     */
    private static AmazonS3Client getS3Client(Context context) {
        if (mS3Client == null) {
            mS3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()));
            // Set the region of the bucket.
            mS3Client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        }
        return mS3Client;
    }

    /**
     * Returns the provider of transferring utilities.
     * 
     * @param context the application context
     * @return The provider of transferring utilities
     */
    public static TransferUtility getTransferUtility(Context context) {
        if (mTransferUtility == null) {
            // Created on the first call only; later calls return the cached instance whatever
            // context they pass.
            mTransferUtility = new TransferUtility(getS3Client(context.getApplicationContext()),
                    context.getApplicationContext());
        }
        return mTransferUtility;
    }

}
