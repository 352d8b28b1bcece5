package hk.obvotix.grandproperty;

import androidx.fragment.app.Fragment;

// TEMPORARY scaffold
public class TranSearcher extends Fragment {
}
