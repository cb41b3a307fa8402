/*
 * A database value listener on the recipe's review node refills the shared feedbacks list on every
 * change and rebinds the whole RecyclerView, whose adapter reads that same list by position. An
 * auth state listener, attached in onStart and removed in onStop, shows the review form to a
 * signed-in user and a registration prompt otherwise. Sending writes the signed-in user's review
 * under their uid, so through this screen a user holds at most one review per recipe. The value
 * listener lives from onCreate to onDestroy.
 */
package com.seltaria.dumplingrecipes

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.hedgehog.ratingbar.RatingBar
import de.hdodenhof.circleimageview.CircleImageView

/**
 * The reviews of one recipe (extras "numRecipe", the six-digit id, and "titleRecipe"): the list
 * from <name_database_posts>/user-posts/<id>, one child per user, and a form for a signed-in user.
 */
class FeedbacksActivity : AppCompatActivity() {

    /**
     * Both auth fields are set in onCreate; onStart and onStop dereference them with !!, which
     * holds because onCreate always runs first.
     */
    private var auth: FirebaseAuth? = null
    private var authListener: FirebaseAuth.AuthStateListener? = null
    /**
     * The review node and its listener; onDestroy needs this same pair to detach the listener.
     */
    private var postRef: DatabaseReference? = null
    private var postListener: ValueEventListener? = null

    private var toolbar: Toolbar? = null
    private var ratingSend: android.widget.RatingBar? = null
    private var textFeedback: EditText? = null

    /**
     * Written only by the value listener and read by the adapter; each change clears and refills
     * it in the map's iteration order, with no sorting.
     */
    private val feedbacks = ArrayList<HashMap<*, *>>()
    private val adapter = FeedbackAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbacks)

        // The id must arrive as a String extra; if it is missing or of another type,
        // getStringExtra gives null and !! throws before the toolbar and list are wired.
        val recipeId = intent.getStringExtra("numRecipe")!!

        toolbar = findViewById(R.id.toolbar)
        toolbar!!.setTitleTextAppearance(this, R.style.OpenSansTextAppearance)
        toolbar!!.title = intent.getStringExtra("titleRecipe")
        toolbar!!.setTitleTextColor(Color.BLACK)
        toolbar!!.setNavigationIcon(R.drawable.ic_arrow_left_black_24dp)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        val recycler = findViewById<RecyclerView>(R.id.recycleView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        ratingSend = findViewById(R.id.ratingSend)
        textFeedback = findViewById(R.id.textFeedback)
        findViewById<View>(R.id.buttonOk).setOnClickListener { sendFeedback() }

        // The top node's name comes from a string resource, so changing that resource moves where
        // reviews are both read and written.
        postRef = FirebaseDatabase.getInstance().reference
            .child(getText(R.string.name_database_posts).toString())
            .child("user-posts")
            .child(recipeId)
        postListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                feedbacks.clear()
                // Each child is one user's review, keyed by the user's uid.
                if (dataSnapshot.childrenCount > 0) {
                    // The count guard matters: a node with no children has a null value, which the
                    // cast to Map would reject. Each child value must itself be a map, or the cast
                    // below fails.
                    val values = dataSnapshot.value as Map<*, *>
                    for (item in values.values) {
                        feedbacks.add(item as HashMap<*, *>)
                    }
                }
                // Rebinds every row, since the list was rebuilt wholesale rather than item by
                // item.
                adapter.notifyDataSetChanged()
            }

            // A cancelled read leaves the last shown list on screen.
            override fun onCancelled(error: DatabaseError) {
            }
        }
        postRef!!.addValueEventListener(postListener!!)

        auth = FirebaseAuth.getInstance()
        val sendView = findViewById<View>(R.id.sendView)
        val registerView = findViewById<View>(R.id.registerView)
        // Firebase calls this once on registration and again on each sign-in or sign-out, so the
        // views match the auth state every time the screen starts.
        authListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                sendView.visibility = View.VISIBLE
                registerView.visibility = View.GONE
            } else {
                sendView.visibility = View.GONE
                registerView.visibility = View.VISIBLE
                // Signed out: the click handler that opens RegistrationActivity is attached again,
                // replacing any earlier one.
                openRegistration()
            }
        }
    }

    private fun openRegistration() {
        val button = findViewById<TextView>(R.id.textButton)
        button.setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)
        }
    }

    /** Writes the user's review in place of any earlier one of theirs. */
    private fun sendFeedback() {
        // With no user nothing is sent and nothing is shown.
        val user = auth!!.currentUser ?: return
        // toInt truncates, so 3.5 stars sends 3 and 0.5 sends 0, which is rejected below.
        val stars = ratingSend!!.rating.toInt()
        if (stars == 0) {
            showSnackbar(getText(R.string.noStars) as String)
            return
        }
        // Falls back to the e-mail when the display name is null or empty; FeedbacksTest relies on
        // this for accounts created without a name.
        val author = if (user.displayName.isNullOrEmpty()) user.email else user.displayName
        // An empty string means no photo; the adapter shows the default avatar for it.
        val photoUser = user.photoUrl?.toString() ?: ""
        val comment = Comment(user.uid, author, textFeedback!!.text.toString(), stars, photoUser)
        // Task listeners added without an executor run on the main thread, so they may touch views
        // directly.
        postRef!!.child(user.uid).setValue(comment.toMap())
            .addOnSuccessListener {
                // Only the text is cleared on success; the chosen stars stay.
                textFeedback!!.setText("")
                showSnackbar(getText(R.string.textFeedbackSent) as String)
            }
            .addOnFailureListener {
                showSnackbar(getText(R.string.textShareError) as String)
            }
    }

    private fun showSnackbar(text: String) {
        Snackbar.make(findViewById(R.id.mainLayout), text, Snackbar.LENGTH_SHORT).show()
    }

    override fun onStart() {
        super.onStart()
        auth!!.addAuthStateListener(authListener!!)
    }

    /**
     * Mirrors onStart: the auth listener is attached only while the activity is started.
     */
    override fun onStop() {
        super.onStop()
        if (authListener != null) {
            auth!!.removeAuthStateListener(authListener!!)
        }
    }

    override fun onDestroy() {
        if (postListener != null) {
            // Detaches the value listener so the database stops calling into this finished
            // activity.
            postRef!!.removeEventListener(postListener!!)
        }
        super.onDestroy()
    }

    inner class FeedbackAdapter : RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder>() {

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FeedbackViewHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_feedback, viewGroup, false)
            return FeedbackViewHolder(v)
        }

        override fun onBindViewHolder(holder: FeedbackViewHolder, i: Int) {
            val feedback = feedbacks[i]
            // Missing keys show empty text; starCount is read as Long, the type the database
            // returns for whole numbers, and a missing one shows 0 stars.
            holder.authorView.text = feedback["author"] as String?
            holder.bodyView.text = feedback["body"] as String?
            holder.ratingBar.setStar(((feedback["starCount"] as Long?) ?: 0L).toFloat())
            val photoUser = feedback["photoUser"] as String?
            if (photoUser.isNullOrEmpty()) {
                // Clearing cancels a Glide load left from the view's earlier row, which could
                // otherwise finish later and replace the default avatar.
                Glide.with(this@FeedbacksActivity).clear(holder.imageView)
                holder.imageView.setImageResource(R.drawable.empty_avatar)
            } else {
                // Placeholder and error image are both the default avatar, so a slow or failed
                // load still shows one.
                Glide.with(this@FeedbacksActivity)
                    .load(photoUser)
                    .apply(RequestOptions()
                        .placeholder(R.drawable.empty_avatar)
                        .error(R.drawable.empty_avatar)
                        .centerCrop()
                        .disallowHardwareConfig()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.imageView)
            }
        }

        override fun getItemCount(): Int {
            return feedbacks.size
        }

        inner class FeedbackViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val imageView: CircleImageView = v.findViewById(R.id.imageUser)
            val authorView: TextView = v.findViewById(R.id.textAuthor)
            /**
             * This is the hedgehog library's widget, set through setStar, unlike the platform
             * RatingBar used for input.
             */
            val ratingBar: RatingBar = v.findViewById(R.id.ratingBar)
            val bodyView: TextView = v.findViewById(R.id.textBody)
        }
    }
}
