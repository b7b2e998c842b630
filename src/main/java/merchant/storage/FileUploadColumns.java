/*
 * Declares the column names and types for file upload task records and nothing else; it holds no
 * database handle or queries, and each inner pair gives a column name followed by its type.
 */
package merchant.storage;

public class FileUploadColumns {
    public static final String[][] columns =
            {
                    { "_id", "INTEGER PRIMARY KEY" },
                    { "wn_file_upload_to_filename", "TEXT" },
                    { "wn_file_upload_priority", "INTEGER" },
                    { "wn_file_upload_retry_times", "INTEGER" },
                    { "wn_file_upload_src_file_path", "TEXT" },
                    { "wn_file_upload_task_status", "TEXT" },
                    { "wn_file_upload_to_url", "TEXT" },
                    { "wn_file_upload_pre_process", "TEXT" },
                    { "wn_file_upload_post_process", "TEXT" }
            };
}
