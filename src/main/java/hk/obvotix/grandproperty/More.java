package hk.obvotix.grandproperty;

import androidx.fragment.app.Fragment;

// TEMPORARY scaffold
public class More extends Fragment {
}
