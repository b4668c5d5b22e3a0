/*
 * Dialog that collects reply text for either a comment or a post, then hands the parent id and the
 * body to the hosting activity. The factory methods store the reply target under one of two bundle
 * keys. onCreate restores the target and any draft text from saved state or from the arguments.
 * onSaveInstanceState writes the target and the current text back, so a half-typed reply survives
 * recreation. On submit the parent id is taken from the comment, or built from the post, and
 * passed to the activity if it implements OnReplySubmittedListener. Otherwise a toast is shown.
 * The dialog is dismissed in both cases.
 */
package com.eltetor.redditswipe.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltetor.redditswipe.R;
import com.eltetor.redditswipe.model.Comment;
import com.eltetor.redditswipe.model.Post;

/**
 * Simple fragment for a reply
 */
public class CommentReplyFragment extends DialogFragment {

    Comment comment;

    Post post;

    EditText commentBox;
    /**
     * Draft text restored in onCreate and put back into commentBox once onCreateView has built the
     * view.
     */
    private String currentText;

    /**
     * The key COMMENT_MESSAGE marks a reply to a comment. onCreate(Bundle) checks for it first.
     */
    public static CommentReplyFragment newInstanceForComment(Comment comment) {
        CommentReplyFragment fragment = new CommentReplyFragment();
        Bundle args = new Bundle();
        args.putParcelable("COMMENT_MESSAGE", comment);
        fragment.setArguments(args);
        return fragment;
    }

    public static CommentReplyFragment newInstanceForPost(Post post) {
        CommentReplyFragment fragment = new CommentReplyFragment();
        Bundle args = new Bundle();
        args.putParcelable("POST_MESSAGE", post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.comment_reply_dialog_fragment, container, false);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().setTitle("comment");

        commentBox = (EditText) view.findViewById(R.id.commentBody);

        if (currentText != null) {
            commentBox.setText(currentText);
        }
        Button replyToPostButton = (Button) view.findViewById(R.id.reply_to_comment);
        replyToPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String body = commentBox.getText().toString();
                if (getActivity() != null && getActivity() instanceof OnReplySubmittedListener) {
                    String parentId;
                    if (comment != null) {
                        parentId = comment.getId();
                    } else if (post != null) {
                        // Post ids get a "t3_" prefix here, so a metadata id "abc" becomes
                        // "t3_abc". Comment ids are used as stored.
                        String postId = post.getMetadata().getId();
                        parentId = "t3_" + postId;

                    } else {
                        // With neither a comment nor a post set, an empty parent id is still
                        // submitted.
                        parentId = "";
                    }
                    // Strip a duplicated "t1_" prefix from comment ids (t1_t1_xxxx becomes t1_xxxx).
                    if (parentId.startsWith("t1_t1_")) {
                        parentId = parentId.replaceFirst("t1_", "");
                    }

                    OnReplySubmittedListener replyListener = (OnReplySubmittedListener) getActivity();
                    replyListener.onReplySubmitted(parentId, body);

                } else {
                    Toast.makeText(view.getContext(), "Error posting reply", Toast.LENGTH_SHORT).show();
                }

                dismiss(); // Dismiss the dialog.
            }
        });
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Saved state takes priority over the arguments. The chosen bundle must be non-null, since
        // it is read without a null check.
        Bundle startingState = savedInstanceState != null ? savedInstanceState : args;

        // When COMMENT_MESSAGE is absent, POST_MESSAGE is read instead. If that key is missing
        // too, post stays null.
        if (startingState.containsKey("COMMENT_MESSAGE")) {
            comment = startingState.getParcelable("COMMENT_MESSAGE");
        } else {
            post = startingState.getParcelable("POST_MESSAGE");
        }

        // This key is written only by onSaveInstanceState, so on first creation currentText stays
        // null.
        if (startingState.containsKey("CURRENT_TEXT_MESSAGE")) {
            currentText = startingState.getString("CURRENT_TEXT_MESSAGE");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (comment != null) {
            outState.putParcelable("COMMENT_MESSAGE", comment);
        }
        if (post != null) {
            outState.putParcelable("POST_MESSAGE", post);
        }

        // commentBox is null until onCreateView runs, so draft text is saved only after the view
        // has been built.
        if (commentBox != null) {
            outState.putString("CURRENT_TEXT_MESSAGE", commentBox.getText().toString());
        }
    }
}
