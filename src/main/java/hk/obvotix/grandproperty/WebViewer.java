package hk.obvotix.grandproperty;

// TEMPORARY scaffold
public class WebViewer extends ABActivity {
}
