package com.daltetra.gh.core.storage.sql;

public class Constants {
    /**
     * Definitions of Artifacts constants for sequences and so on.
     */
    public static class Artifact {
        /**
         * Sequence names must match those defined in the database schema.
         */
        public static final String SEQUENCE = "artifacts_seq";
    }
    
    /**
     * Definitions of Uploaded Files constants for sequences and so on.
     */
    public static class UploadedFiles {
        public static final String SEQUENCE = "uploaded_files_seq";
    }

    /**
     * Definitions of Time Series constants for sequences and so on.
     */
    public static class TimeSeries {
        public static final String SEQUENCE = "time_series_seq";
    }

	/**
	 * Definitions of History constants for sequences and so on.
	 */
	public static class History {
		public static final String ACTIONS_SEQUENCE = "history_actions_seq";
		public static final String REVISIONS_SEQUENCE = "history_revisions_seq";
	}
}
