package hk.obvotix.grandproperty;

import androidx.fragment.app.Fragment;

// TEMPORARY scaffold
public class MapSearchV2 extends Fragment {
}
